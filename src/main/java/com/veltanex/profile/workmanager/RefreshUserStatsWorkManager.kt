/*
 * Stores a snapshot of the user's dashboard statistics. doWork reads the stats synchronously from
 * the SDK repository inside an async block. It copies each count into a new UserStatsModel stamped
 * with the current time, user id and a numeric date id, then inserts it. The RunningTaskForStats
 * flag in appStorage is cleared whether the block finishes or fails.
 */
package com.veltanex.profile.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.veltanex.profile.AppServices
import com.veltanex.profile.view.activities.BaseActivity
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.UserStatsModel
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshUserStatsWorkManager(appContext: Context, workerParams: WorkerParameters):
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = coroutineScope {

        val getStats = async {
            // Without a current user the snapshot is still stored, under user id 0.
            val userId = BaseActivity.currentUser?.getUserId() ?: 0L
            val stats = UserStatsModel()
            val userStats = InstalibSDK.repository.getDashboardStatsSync()

            stats.setFollowers(userStats.getFollowerCount())
            stats.setFollowings(userStats.getFollowingCount())
            stats.setGainedFollowers(userStats.getNewFollowerCount())
            stats.setLostFollowers(userStats.getLostFollowerCount())
            stats.setBlockingMeFollowers(userStats.getBlockFollowerCount())
            stats.setTotalComments(userStats.getTotalCommentCount())
            stats.setTotalLikes(userStats.getTotalLikeCount())
            stats.setTotalPosts(userStats.getTotalMediaCount())
            stats.setLogDate(Date())
            stats.setUserId(userId)

            // Date id is year, month and day concatenated as digits
            val cal = Calendar.getInstance()
            val day = cal.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
            // Calendar.MONTH is zero-based, hence the +1; padding to two digits keeps the id
            // fixed-width, so March 7 contributes 0307.
            val month = (cal.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
            val year = cal.get(Calendar.YEAR).toString()
            stats.setDateId((year + month + day).toLong())

            InstalibSDK.repository.insertUserStats(stats)
        }

        // await rethrows any exception from the block; the flag is removed either way.
        try {
            getStats.await()
        } finally {
            AppServices.appStorage.remove("RunningTaskForStats")
        }

        // This is reached only when the insert completed, because a thrown exception leaves doWork
        // before this line.
        return@coroutineScope Result.success()
    }
}
