// Stand-in for Fetch2's com.tonyodev.fetch2.Fetch (not served here): a small working downloader.
// enqueue downloads each request's url (http, https or file) to its target, a file path or a
// content Uri (through the content resolver), one at a time on a background thread. The records
// live in <files dir>/fetch2/downloads.json, shared by every instance and kept across launches;
// getDownloadsInGroup and delete work on them. Listeners hear of progress and completion on the
// main thread.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Func

interface Fetch {
    /** func, when given, gets the requests once they are queued. */
    fun enqueue(requests: List<Request>, func: Func<List<Request>>?): Fetch

    fun getDownloadsInGroup(groupId: Int, func: Func<List<Download>>): Fetch

    /** Removes the record and deletes its file. */
    fun delete(id: Int): Fetch

    fun addListener(listener: FetchListener): Fetch

    fun removeListener(listener: FetchListener): Fetch

    companion object Impl {
        @JvmStatic
        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch = FetchImpl(fetchConfiguration.appContext)
    }
}
