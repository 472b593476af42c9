// Stand-in for Fetch2's com.tonyodev.fetch2.FetchListener and AbstractFetchListener (not served
// here): the progress and completion of downloads, told on the main thread.
package com.tonyodev.fetch2

/**
 * Only these two callbacks exist here; Fetch2's listener also has onError, onQueued, onPaused and
 * others.
 */
interface FetchListener {
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onCompleted(download: Download)
}

abstract class AbstractFetchListener : FetchListener {
    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {}
    override fun onCompleted(download: Download) {}
}
