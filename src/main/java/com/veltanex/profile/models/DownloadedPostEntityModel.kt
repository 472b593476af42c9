/*
 * Room row for a downloaded post: its owner, text, and thumbnail along with where the thumbnail
 * was saved.
 */
package com.veltanex.profile.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A downloaded post; its files are the DownloadEntity rows whose postId is this row's id.
 */
@Entity(tableName = "DownloadedPostEntity")
data class DownloadedPostEntityModel(
    val userId: Long?,
    val username: String?,
    val fullName: String?,
    val profilePicture: String?,
    val postId: String?,
    val thumbnailUrl: String?,
    val thumbnailPath: String?,
    val thumbnailFetchId: Int?,
    val text: String?,
    val type: String?,
    val shortcodeUrl: String?
) {
    /**
     * Stored as column id, which PostWithDownloadsEntityModel joins on. A value of 0 lets Room
     * generate the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var uid: Int = 0
}
