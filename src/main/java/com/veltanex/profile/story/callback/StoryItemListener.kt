package com.veltanex.profile.story.callback

import android.view.View

/**
 * Callbacks for a story item as it is shown and for closing.
 */
interface StoryItemListener {
    fun onItemShown(
        view: View,
        storyPlayback: StoryPlayback,
        position: Int
    )

    fun onClose()
}
