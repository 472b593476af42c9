/*
 * Runs as a background WorkManager job that fetches the current user's stories in one batch and
 * reports any exception to Crashlytics. The fetch's outcome comes back as a Boolean that doWork
 * awaits. The running-task flag is cleared either way, and only a successful fetch also records
 * the load time and returns success.
 */
package com.veltanex.profile.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.veltanex.profile.AppServices
import com.veltanex.profile.view.activities.BaseActivity
import com.yazilimekibi.instalib.IRepository
import com.yazilimekibi.instalib.InstalibSDK
import java.util.Date
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshStoriesWorkManager(appContext: Context, workParams: WorkerParameters) : CoroutineWorker(appContext, workParams) {

    private val repository: IRepository = InstalibSDK.repository

    override suspend fun doWork() = coroutineScope {

        val jobs: Deferred<Boolean> = async {
            try {
                repository.getUserStoriesBatch(BaseActivity.currentUser?.userId)
                true
            } catch (exc: Exception) {
                FirebaseCrashlytics.getInstance().recordException(exc)
                false
            }
        }
        val result = jobs.await()
        AppServices.appStorage.remove("RunningTaskForStory")
        if (result) {
            // Stores epoch milliseconds as text; with user id 42 the key is
            // RunningTaskForStory_42_lastLoadTime, and with no current user it becomes
            // RunningTaskForStory_null_lastLoadTime.
            AppServices.appStorage.storeString("RunningTaskForStory_" + BaseActivity.currentUser?.userId + "_lastLoadTime",  (Date().time.toString()))
            Result.success()
        } else {
            FirebaseCrashlytics.getInstance().log("RefreshStoriesWorkManager, failed");
            Result.failure()
        }
    }
}
