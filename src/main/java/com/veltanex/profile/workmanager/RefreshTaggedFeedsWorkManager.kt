package com.veltanex.profile.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.veltanex.profile.AppServices
import com.veltanex.profile.view.activities.BaseActivity
import com.yazilimekibi.instalib.IRepository
import com.yazilimekibi.instalib.InstalibSDK
import java.util.Date
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshTaggedFeedsWorkManager(appContext: Context, workParams: WorkerParameters) : CoroutineWorker(appContext, workParams) {

    private val repository: IRepository = InstalibSDK.repository

    override suspend fun doWork() = coroutineScope {
        // Null when no completion was ever stored; then the fetch is due.
        val lastCompletedTime = AppServices.appStorage.getObject("RefreshTaggedFeedsWorkManager_LastCompletedTime", Date::class.java, null)
        try {
            // Refresh when no run completed yet or the last completed run is more than 23 hours old
            if (lastCompletedTime == null || (Date().time  - lastCompletedTime.time)/60000 > 60*23) {
                // Whole minutes must exceed 1380, so exactly 23 hours does not qualify.
                val jobs: Deferred<Unit> = async {
                    repository.getTaggedFeedsBash(BaseActivity.currentUser?.userId)
                }
                // A fetch exception is not caught here, so it leaves doWork before the timestamp
                // is stored; the flag is still removed below.
                jobs.await()
                AppServices.appStorage.storeObject("RefreshTaggedFeedsWorkManager_LastCompletedTime", Date())
            }
        } finally {
            AppServices.appStorage.remove("RunningTaskForTaggedFeeds")
        }
        Result.success()
    }
}
