// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), not served here: the
// defaults the app sets, fetchAndActivate and the values it reads. There is no server: the values
// to fetch come from a local settings file, <files dir>/remote_config.json (a JSON object of keys
// and values), when one is there; activated values win over the defaults.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase
import org.json.JSONObject
import java.io.File

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private val activated = HashMap<String, String>()

    /** Fetches read a local file, so there is no fetch interval to keep. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        synchronized(this) {
            this.defaults.clear()
            defaults.forEach { (key, value) -> this.defaults[key] = value.toString() }
        }
        return Tasks.forResult(null)
    }

    /** Completes with true when the settings file was read and its values activated. */
    fun fetchAndActivate(): Task<Boolean> {
        val file = File(Firebase.appContext.filesDir, SETTINGS_FILE)
        if (!file.exists()) return Tasks.forResult(false)
        return try {
            val json = JSONObject(file.readText())
            synchronized(this) {
                activated.clear()
                json.keys().forEach { key -> activated[key] = json.get(key).toString() }
            }
            Tasks.forResult(true)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    fun getValue(key: String): FirebaseRemoteConfigValue = synchronized(this) {
        FirebaseRemoteConfigValue(activated[key] ?: defaults[key] ?: "")
    }

    companion object {
        const val SETTINGS_FILE = "remote_config.json"

        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}

/** A value as the app reads it; a key with no value reads as "" and false. */
class FirebaseRemoteConfigValue internal constructor(private val value: String) {
    fun asString(): String = value

    /** Throws IllegalArgumentException for a value that is not a boolean. */
    fun asBoolean(): Boolean = when (value.trim().lowercase()) {
        "1", "true", "t", "yes", "y", "on" -> true
        "", "0", "false", "f", "no", "n", "off" -> false
        else -> throw IllegalArgumentException("\"$value\" is not a boolean")
    }
}

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60

        fun build() = FirebaseRemoteConfigSettings()
    }
}
