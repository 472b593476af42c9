// Stand-in for Fetch2's downloader behind com.tonyodev.fetch2.Fetch (not served here); see Fetch.kt.
package com.tonyodev.fetch2

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tonyodev.fetch2core.Extras
import com.tonyodev.fetch2core.Func
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

internal class FetchImpl(private val context: Context) : Fetch {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<FetchListener>()

    override fun enqueue(requests: List<Request>, func: Func<List<Request>>?): Fetch {
        // Priority orders only the requests of this one call, and the single-thread executor runs
        // calls in arrival order; Fetch2 orders its whole waiting queue by priority.
        val queued = requests.sortedByDescending { it.priority.ordinal }
        synchronized(records) {
            load(context)
            for (request in queued) {
                records[request.id] = DownloadInfo(
                    request.id, request.url, request.file, request.groupId, request.tag,
                    Extras(HashMap(request.extras.map))
                )
            }
            save(context)
        }
        for (request in queued) executor.execute { download(request.id) }
        if (func != null) main.post { func.call(requests) }
        return this
    }

    override fun getDownloadsInGroup(groupId: Int, func: Func<List<Download>>): Fetch {
        val downloads: List<Download> = synchronized(records) {
            load(context)
            records.values.filter { it.group == groupId }
        }
        main.post { func.call(downloads) }
        return this
    }

    override fun delete(id: Int): Fetch {
        val removed = synchronized(records) {
            load(context)
            records.remove(id).also { save(context) }
        } ?: return this
        try {
            val uri = removed.fileUri
            if (uri.scheme == "content") context.contentResolver.delete(uri, null, null)
            else File(uri.path!!).delete()
        } catch (e: Exception) {
            Log.w(TAG, "could not delete ${removed.file}", e)
        }
        return this
    }

    override fun addListener(listener: FetchListener): Fetch {
        listeners.addIfAbsent(listener)
        return this
    }

    override fun removeListener(listener: FetchListener): Fetch {
        listeners.remove(listener)
        return this
    }

    /** Copies the url to the record's target, telling the listeners as it goes. */
    private fun download(id: Int) {
        val info = synchronized(records) { records[id] } ?: return
        try {
            val connection = URL(info.url).openConnection()
            if (connection is HttpURLConnection && connection.responseCode !in 200..299) {
                throw IllegalStateException("HTTP ${connection.responseCode} for ${info.url}")
            }
            info.total = connection.contentLengthLong
            val started = System.currentTimeMillis()
            connection.getInputStream().use { input ->
                openTarget(info).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var lastProgress = -2
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        info.downloaded += read
                        if (info.progress != lastProgress) {
                            lastProgress = info.progress
                            val elapsed = (System.currentTimeMillis() - started).coerceAtLeast(1)
                            val perSecond = info.downloaded * 1000 / elapsed
                            val eta = if (info.total > 0 && perSecond > 0) (info.total - info.downloaded) * 1000 / perSecond else -1
                            main.post { listeners.forEach { it.onProgress(info, eta, perSecond) } }
                        }
                    }
                }
            }
            info.completed = true
            synchronized(records) {
                if (records[id] !== info) return
                save(context)
            }
            main.post { listeners.forEach { it.onCompleted(info) } }
        } catch (e: Exception) {
            // A failed download is only logged and no listener is told, unlike Fetch2, which marks
            // the download as failed and calls its listeners' onError.
            Log.e(TAG, "download ${info.id} of ${info.url} failed", e)
        }
    }

    private fun openTarget(info: DownloadInfo): OutputStream {
        val uri = info.fileUri
        if (uri.scheme == "content") {
            return context.contentResolver.openOutputStream(uri)
                ?: throw IllegalStateException("cannot write ${info.file}")
        }
        val file = File(uri.path!!)
        file.parentFile?.mkdirs()
        return file.outputStream()
    }

    companion object {
        private const val TAG = "Fetch"
        private val executor = Executors.newSingleThreadExecutor()
        /** Every instance's records by id, read from the file on first use. */
        private val records = LinkedHashMap<Int, DownloadInfo>()
        private var loaded = false

        private fun recordsFile(context: Context) = File(context.filesDir, "fetch2/downloads.json")

        private fun load(context: Context) {
            if (loaded) return
            loaded = true
            val file = recordsFile(context)
            if (!file.exists()) return
            try {
                val array = JSONArray(file.readText())
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    val extras = HashMap<String, String>()
                    val e = o.getJSONObject("extras")
                    e.keys().forEach { extras[it] = e.getString(it) }
                    val info = DownloadInfo(
                        o.getInt("id"), o.getString("url"), o.getString("file"), o.getInt("group"),
                        if (o.isNull("tag")) null else o.getString("tag"), Extras(extras)
                    )
                    info.downloaded = o.getLong("downloaded")
                    info.total = o.getLong("total")
                    info.completed = o.getBoolean("completed")
                    records[info.id] = info
                }
            } catch (e: Exception) {
                Log.e(TAG, "could not read ${file.path}", e)
            }
        }

        private fun save(context: Context) {
            val array = JSONArray()
            records.values.forEach { info ->
                array.put(
                    JSONObject()
                        .put("id", info.id).put("url", info.url).put("file", info.file)
                        .put("group", info.group).put("tag", info.tag ?: JSONObject.NULL)
                        .put("extras", JSONObject(info.extras.map))
                        .put("downloaded", info.downloaded).put("total", info.total)
                        .put("completed", info.completed)
                )
            }
            val file = recordsFile(context)
            file.parentFile?.mkdirs()
            file.writeText(array.toString())
        }
    }
}
