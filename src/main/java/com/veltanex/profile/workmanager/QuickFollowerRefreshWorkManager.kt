package com.veltanex.profile.workmanager

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.veltanex.profile.App
import com.veltanex.profile.AppServices
import com.veltanex.profile.view.activities.BaseActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.yazilimekibi.instalib.IRepository
import com.yazilimekibi.instalib.InstalibSDK
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Worker für das schnelle Aktualisieren von Änderungen in der Follower-Liste.
 *
 * Diese Klasse führt eine schnelle Aktualisierung der Follower-Liste des aktuellen Benutzers durch.
 * Ist die App danach nicht im Vordergrund, wird eine Prüfung der Benutzerbenachrichtigungen eingeplant.
 *
 * @property workParams Parameter, die für den WorkManager konfiguriert werden.
 * @param appContext Der Anwendungskontext.
 * @param workParams Die Arbeitsparameter, die im Work Manager verwendet werden.
 */
class QuickFollowerRefreshWorkManager(
    appContext: Context,
    val workParams: WorkerParameters
) :
    CoroutineWorker(appContext, workParams) {

    // Das Repository wird verwendet, um Daten von InstaLib zu laden.
    private val repository: IRepository = InstalibSDK.repository

    /**
     * Überprüft, ob die App im Vordergrund läuft.
     *
     * @return `true`, wenn die App im Vordergrund ist, andernfalls `false`.
     */
    private fun checkAppForeground(): Boolean {
        // App.INSTANCE is the app as its IAppLifecycle. Its currentState is
        // returned as is, with true meaning the app is in the foreground.
        return App.INSTANCE.currentState
    }

    /**
     * Enqueue-Funktion für die Überprüfung von Benutzerbenachrichtigungen.
     *
     * Diese Funktion wird verwendet, um eine neue Arbeit zu planen, die die Benutzerbenachrichtigungen überprüft.
     */
    private fun enqueueNotificationCheck() {
        // Backoff only matters if the notification worker returns retry. With LINEAR and the
        // 10-second minimum, retries wait about 10 s, 20 s, 30 s, and so on.
        val workers = OneTimeWorkRequestBuilder<CheckUserNotificationsWorkManager>()
            .addTag("TAG_CHECK_NOTIF_DATA")
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                OneTimeWorkRequest.MIN_BACKOFF_MILLIS,
                TimeUnit.MILLISECONDS
            )
            .build()
        // This is a plain enqueue, not unique work, so each background run with changes adds one
        // more notification check.
        WorkManager.getInstance(applicationContext).enqueue(workers)
    }

    /**
     * Führt die Arbeit im Hintergrund aus.
     *
     * Die Funktion lädt die letzten Follower-Änderungen und plant eine Prüfung der
     * Benutzerbenachrichtigungen ein, wenn die App nicht im Vordergrund ist.
     *
     * @return Das Ergebnis der ausgeführten Arbeit (Erfolg oder Fehler).
     */
    override suspend fun doWork(): Result = coroutineScope {
        Log.d("WorkManagerLog", "QuickFollowerRefreshWorkManager")

        // Extrahiert die Anzahl der Änderungen aus den Arbeitsparametern
        val changed = workParams.inputData.getInt("userDiffCount", 0)

        // Wenn keine Änderungen gefunden wurden, wird der Vorgang beendet
        if (changed <= 0) {
            // A missing key defaults to 0, so absent, zero or negative counts end as success with
            // no fetch and no retry.
            return@coroutineScope Result.success()
        }

        // Asynchrone Funktion zum Laden der letzten Follower-Änderungen
        val getLastFollowerChanges = async {
            // Zugriff auf das Benutzerdatenobjekt, falls vorhanden
            val userData = BaseActivity.currentUser
            // Zugriff auf die Benutzer-ID, falls vorhanden
            val userId = userData?.userId
            // Repository-Aufruf zur Abrufung der letzten Follower-Änderungen
            repository.getLastFollowerChanges(userId, changed)
        }

        // If the fetch throws, the exception leaves doWork here, and the steps below do not run.
        val result = getLastFollowerChanges.await()

        // Wenn die App nicht im Vordergrund ist, wird die Benachrichtigungsüberprüfung eingereiht
        if (!checkAppForeground()) {
            // This is reached after every completed fetch, so the check is queued even when the
            // fetch returned false.
            enqueueNotificationCheck()
        }

        // Entfernt den Task, der mit Followern verknüpft ist, aus dem Speicher
        AppServices.appStorage.remove("RunningTaskForFollowers")

        // Rückgabe des Ergebnisses der Aktualisierung
        if (result) {
            Result.success()
        } else {
            FirebaseCrashlytics.getInstance().log("QuickFollowerRefreshWorkManager, failed")
            // Failure is final: WorkManager does not retry it, so this run is not repeated.
            Result.failure()
        }
    }
}
