/*
 * Holds the database and storage references that App.onCreate assigns at startup.
 */
package com.veltanex.profile

import com.veltanex.profile.database.FollowerStatisticsDatabase
import com.veltanex.profile.database.storage.AppStorage

object AppServices {
    lateinit var db: FollowerStatisticsDatabase
    lateinit var appStorage: AppStorage
}
