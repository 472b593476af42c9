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
            // With no signed-in user the stats are still stored, under user id 0.
            val userId = BaseActivity.currentUser?.getUserId() ?: 0L
            val stats = UserStatsModel()
            val userStats = InstalibSDK.getRepository().getDashboardStatsSync()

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
            val day = cal.get(Calendar.DAY_OF_MONTH).toString()
            // Calendar.MONTH is zero-based, hence the +1.
            val month = (cal.get(Calendar.MONTH) + 1).toString()
            val year = cal.get(Calendar.YEAR).toString()
            // Month and day are not zero-padded, so a single-digit month or day adds one digit.
            stats.setDateId((year + month + day).toLong())

            InstalibSDK.getRepository().insertUserStats(stats)
        }

        // await rethrows any exception from the block, which skips the flag removal below.
        getStats.await()

        AppServices.appStorage.remove("RunningTaskForStats")

        return@coroutineScope Result.success()
    }
}
