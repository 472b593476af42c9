/*
 * Builds a context whose resources use a chosen language; ImageLoader.setLocale reads its
 * configuration.
 */
package com.veltanex.profile.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {

    /**
     * Returns a context whose resources use the given language; the given context is unchanged.
     */
    fun wrapContext(context: Context, language: String?): Context {
        // Copied, so setting the locale leaves the given context's own configuration untouched.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(language ?: ""))
        return context.createConfigurationContext(configuration)
    }
}
