/*
 * Refreshes the signed-in user's follower and following data in the background, at most once per
 * 180 minutes. doWork returns success early when there is no current user or the per-user
 * last-success time in appStorage is too recent. Otherwise it runs the repository batch fetch,
 * enqueues a notification check if the app is not in the foreground, clears the
 * RunningTaskForFollowers flag, and maps the fetch's Boolean result to success or failure.
 */
package com.veltanex.profile.workmanager

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.veltanex.profile.App
import com.veltanex.profile.AppServices
import com.veltanex.profile.view.activities.BaseActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.yazilimekibi.instalib.InstalibSDK
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshUserFriendshipWorkManager(appContext: Context, workerParams: WorkerParameters):
    CoroutineWorker(appContext, workerParams) {

    private val repository = InstalibSDK.repository


    private fun isAppInForeground(): Boolean {
        return App.INSTANCE.currentState
    }


    private fun checkNotifications() {
        // One-shot request for CheckUserNotificationsWorkManager, retried with linear backoff
        // starting at WorkManager's minimum delay and tagged so it can be found or cancelled by
        // tag.
        val checkNotificationWork = OneTimeWorkRequest.Builder(CheckUserNotificationsWorkManager::class.java)
            .addTag("TAG_CHECK_NOTIF_DATA")
            .setBackoffCriteria(BackoffPolicy.LINEAR, OneTimeWorkRequest.MIN_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
            .build()

        WorkManager.getInstance(applicationContext).enqueue(checkNotificationWork)
    }


    override suspend fun doWork(): Result = coroutineScope  {
        Log.d("WorkManagerLog", "RefreshUserFriendshipWorkManager")

        if (BaseActivity.currentUser == null) return@coroutineScope Result.success()

        // The key joins the user id with a fixed suffix, so each account keeps its own timestamp.
        val lastSuccessTime = AppServices.appStorage.
                getLong(BaseActivity.currentUser?.getUserId().toString() + "_LastSuccessFollowerTask", 0L)

        // Refresh only when the last successful run is more than 180 minutes old
        val getFollowers = if(lastSuccessTime == null)
            true
        else {
            // These are whole minutes, truncated: 180 minutes 59 seconds gives 180, which is not
            // over the limit, so the fetch is skipped.
            val minutes = (Date().time - lastSuccessTime) / 1000 / 60
            minutes > 180
        }

        if (!getFollowers) return@coroutineScope Result.success()

        val getFollowersTask = async {
            return@async repository.getUserFollowersAndFollowingsBatch(BaseActivity.currentUser?.getUserId())
        }

        val followers = getFollowersTask.await()


        // The notification check is enqueued only while currentState reports the app as not in the
        // foreground.
        if(!isAppInForeground())
            checkNotifications()


        AppServices.appStorage.remove("RunningTaskForFollowers")

        return@coroutineScope if (followers)
            Result.success()
        else {
            FirebaseCrashlytics.getInstance().log("RefreshUserFriendshipWorkManager, failed")
            Result.failure()
        }
    }
}
