// Stand-in for Fetch2's com.tonyodev.fetch2core.Extras and MutableExtras (not served here):
// string key/value pairs kept with a request and its download.
package com.tonyodev.fetch2core

open class Extras(internal val map: Map<String, String>) {
    /** A changeable copy; changing it leaves this one as it was. */
    fun toMutableExtras(): MutableExtras = MutableExtras(map.toMutableMap())
}

class MutableExtras(private val values: MutableMap<String, String> = mutableMapOf()) : Extras(values) {
    fun putString(key: String, value: String) {
        values[key] = value
    }

    fun putLong(key: String, value: Long) {
        values[key] = value.toString()
    }

    fun putBoolean(key: String, value: Boolean) {
        values[key] = value.toString()
    }
}
