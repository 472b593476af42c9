/*
 * Runs as a background WorkManager job that fetches the current user's media in one batch through
 * the shared repository. The fetch runs in an async child that turns success into true, and turns
 * a caught exception into false after reporting it to Crashlytics. doWork awaits that value,
 * clears the running-task flag and maps the value to success or failure.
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
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshMediaWorkManager(appContext: Context, workParams: WorkerParameters) : CoroutineWorker(appContext, workParams) {

    private val repository: IRepository = InstalibSDK.repository

    override suspend fun doWork() = coroutineScope {

        val jobs: Deferred<Boolean> = async {
            try {

                repository.getUserMediaDataBatch(BaseActivity.currentUser?.userId)
                true
            } catch (exc: Exception) {
                FirebaseCrashlytics.getInstance().recordException(exc)
                false
            }
        }
        val result = jobs.await()
        // Cleared on both outcomes, before the result is checked.
        AppServices.appStorage.remove("RunningTaskForMedia")
        if (result) {
            Result.success()
        } else {
            FirebaseCrashlytics.getInstance().log("RefreshMediaWorkManager, failed");
            Result.failure()
        }
    }
}
