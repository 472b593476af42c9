/*
 * Extension that fills an InstaUserMetadataModel from a UserShort search result.
 */
package com.veltanex.profile.utils

import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.models.UserShort

/**
 * Copies a search result's id, names, picture and private and verified flags into this model.
 */
fun InstaUserMetadataModel.copyFrom(user: UserShort?) {
    // With a null user, all six fields become null, which wipes whatever the model held before.
    userId = user?.pk
    userName = user?.username
    fullName = user?.full_name
    profilePictureUrl = user?.profile_pic_url
    isPrivate = user?.is_private
    isVerified = user?.is_verified
}
