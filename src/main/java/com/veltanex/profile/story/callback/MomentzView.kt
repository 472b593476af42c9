/*
 * Bundles a story view with how long it shows and its optional user.
 */
package com.veltanex.profile.story.callback

import android.view.View
import com.yazilimekibi.instalib.models.StoryItemModel

data class MomentzView(
    val view: View,
    val durationInSeconds: Double,
    val user: StoryItemModel?
)
