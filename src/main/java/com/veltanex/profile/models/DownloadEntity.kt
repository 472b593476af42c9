/*
 * Room row for one downloaded file. postId links it to its DownloadedPostEntityModel.
 */
package com.veltanex.profile.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * One downloaded file of a post: its url, where it was saved and the download request's id.
 */
@Entity
data class DownloadEntity(
    @PrimaryKey(autoGenerate = true) val key: Int,
    val url: String?,
    val sourcePath: String?,
    val type: String?,
    val fetchRequestId: Int?
) : Serializable {
    /**
     * Declared outside the constructor, so it is set after the row is created. It starts at 0.
     */
    var postId: Long = 0
}
