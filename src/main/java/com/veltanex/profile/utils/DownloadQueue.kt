/*
 * attach must run before enqueue, because it builds the Fetch instance and registers the listener.
 * enqueue records each batch's request ids under its guid and hands the requests to Fetch. As each
 * download completes, the listener publishes its MediaStore entry and removes its id from its
 * batch. When the batch is empty, the listener calls onComplete.
 */
package com.veltanex.profile.utils

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.provider.MediaStore
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.Request
import com.yazilimekibi.instalib.models.FeedNodeModel

/**
 * Owns the download engine and its listener. A batch is the list of requests passed to one
 * enqueue call; onComplete runs once, when the last download of a batch has completed.
 */
class DownloadQueue {

    /**
     * Null until attach runs.
     */
    var fetcher: Fetch? = null
    private var contentResolver: ContentResolver? = null
    private var onComplete: (() -> Unit)? = null

    /**
     * Request ids still running, per batch guid.
     */
    private val batches = HashMap<String, MutableSet<Int>>()

    private val fetchListener = object : AbstractFetchListener() {
        override fun onCompleted(download: Download) {
            publish(download)
            // Removes the id from the first batch that holds it. A download that belongs to no
            // batch stops after publishing.
            val guid = batches.entries.firstOrNull { it.value.remove(download.id) }?.key ?: return
            if (batches[guid]?.isEmpty() == true) {
                batches.remove(guid)
                onComplete?.invoke()
            }
        }
    }

    /**
     * A MediaStore row inserted with IS_PENDING=1 becomes visible to other apps once its file is
     * written. File paths (the thumbnails, and every file below API 29) need nothing.
     */
    private fun publish(download: Download) {
        val uri = download.fileUri
        // Only content Uris have a pending MediaStore row to clear.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.IS_PENDING, 0)
        }
        contentResolver?.update(uri, values, null, null)
    }

    fun attach(activity: Activity, contentResolver: ContentResolver, onComplete: () -> Unit) {
        this.contentResolver = contentResolver
        this.onComplete = onComplete
        val configuration = FetchConfiguration.Builder(activity.applicationContext).build()
        // Built from the application context rather than from the activity.
        fetcher = Fetch.Impl.getInstance(configuration)
        fetcher?.addListener(fetchListener)
    }

    fun enqueue(requests: List<Request>, guid: String) {
        // An empty batch would never complete, so it is not recorded.
        if (requests.isEmpty()) return
        // The ids are recorded before enqueueing, so a completion cannot arrive before its batch
        // exists.
        batches[guid] = requests.map { it.id }.toMutableSet()
        fetcher?.enqueue(requests, null)
    }

    companion object {
        /**
         * Posts waiting to be shared once their download completes, shared by every activity.
         */
        private val pending: MutableList<FeedNodeModel?> = ArrayList()

        /**
         * Returns the shared list itself, so callers change it in place.
         */
        fun pendingList(): MutableList<FeedNodeModel?> = pending
    }
}
