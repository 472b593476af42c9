package com.veltanex.profile.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.veltanex.profile.view.activities.BaseActivity
import com.yazilimekibi.instalib.IRepository
import com.yazilimekibi.instalib.InstalibSDK
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Worker für das Aktualisieren der Viewer von archivierten Stories.
 *
 * Diese Klasse führt das Aktualisieren der Zuschauer für archivierte Stories durch.
 * Sie verwendet einen CoroutineWorker, um diese Aufgabe asynchron im Hintergrund durchzuführen.
 *
 * @param appContext Der Anwendungskontext.
 * @param workParams Die Parameter, die vom WorkManager verwendet werden.
 */
class RefreshArchivedStoryViewersWorkManager(
    appContext: Context,
    private val workParams: WorkerParameters
) : CoroutineWorker(appContext, workParams) {

    // Das Repository wird verwendet, um auf die Daten von InstaLib zuzugreifen.
    private val repository: IRepository = InstalibSDK.repository

    /**
     * Führt die eigentliche Arbeit im Hintergrund aus.
     *
     * Diese Methode holt die Story-IDs aus den Arbeitsparametern, ruft die Zuschauer der
     * archivierten Stories ab und führt dann die Aktualisierung durch.
     *
     * @return Das Ergebnis der ausgeführten Arbeit (Erfolg).
     */
    override suspend fun doWork(): Result = coroutineScope {

        // Holen Sie sich die Story-IDs aus den Arbeitsparametern und konvertieren Sie sie in eine Liste
        val storyId = workParams.inputData.getString("storyIds")?.split(",")

        // Asynchroner Aufruf, um die Zuschauer der archivierten Story zu laden
        val users = async {
            // Zugriff auf das Benutzerdatenobjekt, falls vorhanden
            val userData = BaseActivity.currentUser
            // Zugriff auf die Benutzer-ID, falls vorhanden
            val userId = userData?.userId
            // Repository-Aufruf zum Abrufen der Archivierten Story Viewer in Batches
            repository.getUserArchivedStoryViewersBatch(userId, storyId)
        }

        // Warten auf das Ergebnis des Aufrufs
        users.await()

        // Rückgabe des Erfolgsstatus
        Result.success()
    }
}
