/*
 * Hands out the app's default SharedPreferences for the context it was built with.
 */
package com.veltanex.profile.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The app's default shared preferences, which AppStorageImpl and the settings screen share.
 */
class PreferencesUtils(private val context: Context) {
    /**
     * Looked up on every call; the platform returns the same instance for the same preferences
     * file.
     */
    fun getPreferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
}
