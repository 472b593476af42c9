/*
 * Key-value storage contract in which each getter returns its fallback when a key has no value.
 * Objects are stored under a key and read back by their class.
 */
package com.veltanex.profile.database.storage

interface AppStorage {
    fun getString(key: String, fallback: String?): String?
    fun getInt(key: String, fallback: Int?): Int?
    fun getLong(key: String, fallback: Long?): Long?
    fun getBoolean(key: String, fallback: Boolean): Boolean

    fun <T> getObject(key: String, classOfT: Class<T>, fallback: T?): T?
    fun <T> storeObject(key: String, value: T)
    fun storeString(key: String, value: String)
    fun storeInt(key: String, value: Int)

    fun remove(key: String)
    fun storeBoolean(key: String, value: Boolean)
}
