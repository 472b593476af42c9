/*
 * Room database that holds downloaded posts, their downloads and search history, and exposes them
 * through two DAOs. On its first call, getInstance builds the database under a lock, and later
 * calls return that same object. All callers therefore share the one database file named by
 * DB_NAME.
 */
package com.veltanex.profile.database

import android.app.Application
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.veltanex.profile.models.DownloadEntity
import com.veltanex.profile.models.DownloadedPostEntityModel
import com.veltanex.profile.models.SearchHistoryEntityModel

@Database(
    entities = [
        DownloadedPostEntityModel::class,
        DownloadEntity::class,
        SearchHistoryEntityModel::class],
    version = 1
)
abstract class FollowerStatisticsDatabase : RoomDatabase() {

    abstract fun downloadDao(): DownloadDao
    abstract fun searchHistoryDao(): SearchHistoryDao

    companion object {
        private const val DB_NAME = "follower-statistics-db"

        private var instance: FollowerStatisticsDatabase? = null
        private val lock = Any()

        fun getInstance(application: Application): FollowerStatisticsDatabase {
            // Holding the lock for the null check and the build keeps two first callers from each
            // building a database.
            synchronized(lock) {
                if (instance == null) {
                    instance = Room.databaseBuilder(
                        application,
                        FollowerStatisticsDatabase::class.java,
                        DB_NAME
                    ).build()
                }
            }
            return instance!!
        }
    }
}
