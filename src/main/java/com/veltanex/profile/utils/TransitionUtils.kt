/*
 * Holds one animation duration in a process-wide field, filled once from the system resources.
 */
package com.veltanex.profile.utils

import android.content.res.Resources

/**
 * The item transition time of the story pickers, in milliseconds.
 */
object TransitionUtils {
    private var transitionTime = 0

    /**
     * Sets the transition time to the system's short animation time; before this it is 0.
     */
    fun initialize() {
        // Resources.getSystem needs no context, so this can run before any activity exists.
        transitionTime = Resources.getSystem().getInteger(android.R.integer.config_shortAnimTime)
    }

    fun getTransitionTime(): Int = transitionTime
}
