/*
 * Room row for one entry of search history, holding a user's names, picture and id.
 */
package com.veltanex.profile.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "SearchHistoryEntity")
class SearchHistoryEntityModel {
    /**
     * 0 lets Room assign the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    var fullName: String? = null
    var userName: String? = null
    var profilePictureUrl: String? = null
    var userId: Long = 0
    var blockCheckSearch: Boolean = false
    var ownerUserId: Long = 0
}
