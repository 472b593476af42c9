/*
 * Holds a one-way flag: once started it stays true, and only this object can set it.
 */
package com.veltanex.profile.utils

/**
 * App.onCreate starts the ads SDKs and then marks that ads shown on a screen transition may start.
 */
object AdsInitializer {
    var transitionViewStatus = false
        private set

    fun startTransitionViewStatus() {
        transitionViewStatus = true
    }
}
