/*
 * Implements AppStorage on top of the shared preferences from PreferencesUtils, with Gson turning
 * objects into JSON text. Strings, ints and objects are all saved as strings, so getInt and
 * getLong parse the saved text, while booleans use native boolean entries. A read returns the
 * given fallback when the key is absent or the lookup throws. Writes use apply, which updates
 * memory at once and saves to disk in the background.
 */
package com.veltanex.profile.database.storage

import android.content.Context
import com.google.gson.Gson
import com.veltanex.profile.utils.PreferencesUtils

class AppStorageImpl(context: Context) : AppStorage {

    private val preferencesUtils: PreferencesUtils = PreferencesUtils(context)

    var gson: Gson = Gson()

    override fun getString(key: String, fallback: String?): String? {
        val result = try {
            preferencesUtils.getPreferences().getString(key, null)
        } catch (e: Exception) {
            null
        }
        return result ?: fallback
    }

    override fun getInt(key: String, fallback: Int?): Int? {
        val result = try {
            preferencesUtils.getPreferences().getString(key, null)
        } catch (e: Exception) {
            null
        }
        // Example: storeInt("n", 5) saves "5", which reads back as 5. The parse runs outside the
        // try block, so stored text that is not a number raises NumberFormatException instead of
        // returning the fallback.
        return result?.toInt() ?: fallback
    }

    override fun getLong(key: String, fallback: Long?): Long? {
        val result = try {
            preferencesUtils.getPreferences().getString(key, null)
        } catch (e: Exception) {
            null
        }
        return result?.toLong() ?: fallback
    }

    override fun getBoolean(key: String, fallback: Boolean): Boolean {
        val result = try {
            // A key holding a value that is not a boolean makes getBoolean throw, and the catch
            // returns the fallback.
            preferencesUtils.getPreferences().getBoolean(key, fallback)
        } catch (e: Exception) {
            fallback
        }
        return result
    }

    override fun <T> getObject(key: String, classOfT: Class<T>, fallback: T?): T? {
        val result = try {
            preferencesUtils.getPreferences().getString(key, null)
        } catch (e: Exception) {
            null
        }
        // Gson parses the saved JSON into a new object of the given class.
        return if (result == null) fallback else gson.fromJson(result, classOfT)
    }

    override fun <T> storeObject(key: String, value: T) {

        val stringInput = gson.toJson(value)
        storeString(key, stringInput)
    }

    override fun storeString(key: String, value: String) {
        val editor = preferencesUtils.getPreferences().edit()
        editor.putString(key, value)
        editor.apply()
    }

    override fun storeInt(key: String, value: Int) {
        storeString(key, value.toString())
    }

    override fun remove(key: String) {

        val editor = preferencesUtils.getPreferences().edit()
        editor.remove(key)
        editor.apply()
    }

    override fun storeBoolean(key: String, value: Boolean) {
        val editor = preferencesUtils.getPreferences().edit()
        editor.putBoolean(key, value)
        editor.apply()
    }
}
