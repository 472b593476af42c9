package com.veltanex.profile.story.callback

import android.view.View

/**
 * Callbacks for a tap on a story item and for closing.
 */
interface StoryItemListener {
    fun onItemClick(
        view: View,
        storyPlayback: StoryPlayback,
        position: Int
    )

    fun onClose()
}
