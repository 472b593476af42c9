package com.veltanex.profile.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.veltanex.profile.AppServices
import com.veltanex.profile.view.activities.BaseActivity
import com.yazilimekibi.instalib.IRepository
import com.yazilimekibi.instalib.InstalibSDK
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Worker für das Aktualisieren der gelikten Feeds (Likes).
 *
 * Diese Klasse führt das Aktualisieren der Like-Daten für Feeds durch. Sie verwendet einen
 * CoroutineWorker, um diese Aufgabe asynchron im Hintergrund auszuführen.
 *
 * @param appContext Der Anwendungskontext.
 * @param workParams Die Parameter, die vom WorkManager verwendet werden.
 */
class RefreshLikedFeedsWorkManager(appContext: Context, workParams: WorkerParameters) :
    CoroutineWorker(appContext, workParams) {

    // Das Repository wird verwendet, um auf die Daten von InstaLib zuzugreifen.
    private val repository: IRepository = InstalibSDK.repository

    /**
     * Führt die eigentliche Arbeit im Hintergrund aus.
     *
     * Diese Methode prüft, ob das letzte Abrufen der gelikten Feeds fehlt oder lange genug her
     * ist, und ruft dann die gelikten Feeds ab.
     *
     * @return Das Ergebnis der ausgeführten Arbeit (Erfolg).
     */
    override suspend fun doWork(): Result = coroutineScope {

        // Zugriff auf den letzten Zeitstempel für das Abrufen der gelikten Feeds
        val lastTimeExecuted = AppServices.appStorage.getObject(
            "RefreshLikedFeedsWorkManager_LastCompletedTime",
            Date::class.java,
            null
        )

        // Liegt der Zeitstempel höchstens 1380 Minuten zurück, wird die Ausführung übersprungen
        if (lastTimeExecuted != null && ((Date().time - lastTimeExecuted.time) / (1000 * 60)) <= 1380) {
            // Whole minutes are compared, so 1380 minutes and 59 seconds still counts as 1380 and
            // is skipped. A fetch needs at least 1381 full minutes, just over 23 hours. A missing
            // timestamp means the fetch is due.
            AppServices.appStorage.remove("RunningTaskForLikedFeeds")
            // The running-task entry is cleared on this skip path as well as after a fetch.
            return@coroutineScope Result.success()
        }

        // Asynchroner Aufruf, um die gelikten Feeds zu laden
        val users = async {
            // Zugriff auf das Benutzerdatenobjekt, falls vorhanden
            val userData = BaseActivity.currentUser
            // Zugriff auf die Benutzer-ID, falls vorhanden
            val userId = userData?.userId
            // Repository-Aufruf zum Abrufen der gelikten Feeds
            repository.getLikedFeedsBash(userId)
        }

        try {
            // Warten auf das Ergebnis des Aufrufs
            users.await()

            // Speichern Sie den Zeitstempel der letzten Ausführung
            AppServices.appStorage.storeObject(
                "RefreshLikedFeedsWorkManager_LastCompletedTime",
                Date()
            )
        } finally {
            // Entfernt den Task, der mit gelikten Feeds verknüpft ist, auch wenn der Abruf fehlschlägt
            AppServices.appStorage.remove("RunningTaskForLikedFeeds")
        }

        // Rückgabe des Erfolgsstatus
        Result.success()
    }
}
