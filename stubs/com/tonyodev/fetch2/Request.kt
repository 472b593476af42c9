// Stand-in for Fetch2's com.tonyodev.fetch2.Request (not served here): a url to download to a
// file path or a content Uri. The id follows from the url and the target, so the same download
// keeps its id across launches.
package com.tonyodev.fetch2

import android.net.Uri
import com.tonyodev.fetch2core.Extras

open class Request(val url: String, val file: String) {
    constructor(url: String, fileUri: Uri) : this(url, fileUri.toString())

    val id: Int = url.hashCode() * 31 + file.hashCode()
    var priority: Priority = Priority.NORMAL
    var networkType: NetworkType = NetworkType.ALL
    var groupId: Int = 0
    var extras: Extras = Extras(emptyMap())
    var tag: String? = null
}
