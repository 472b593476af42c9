// Stand-in for Fetch2's com.tonyodev.fetch2.Download (not served here): the record of one
// request and how far it got.
package com.tonyodev.fetch2

import android.net.Uri
import com.tonyodev.fetch2core.Extras
import java.io.File

interface Download {
    val id: Int
    val url: String
    /** A file path or a content Uri string. */
    val file: String
    val fileUri: Uri
    val group: Int
    val tag: String?
    val extras: Extras
    /** Percent done, or -1 while the size is unknown. */
    val progress: Int
}

internal class DownloadInfo(
    override val id: Int,
    override val url: String,
    override val file: String,
    override val group: Int,
    override val tag: String?,
    override val extras: Extras
) : Download {
    @Volatile var downloaded: Long = 0
    @Volatile var total: Long = -1
    @Volatile var completed: Boolean = false

    override val fileUri: Uri
        get() = if (file.startsWith("content://") || file.startsWith("file://")) Uri.parse(file) else Uri.fromFile(File(file))

    override val progress: Int
        get() = when {
            completed -> 100
            total < 1 -> -1
            else -> (downloaded * 100 / total).toInt()
        }
}
