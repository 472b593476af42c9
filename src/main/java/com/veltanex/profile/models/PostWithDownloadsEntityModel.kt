/*
 * Room query result pairing a downloaded post with every DownloadEntity row whose postId matches
 * its id.
 */
package com.veltanex.profile.models

import androidx.room.Embedded
import androidx.room.Relation

data class PostWithDownloadsEntityModel(
    @Embedded val post: DownloadedPostEntityModel,
    @Relation(parentColumn = "id", entityColumn = "postId")
    val downloads: MutableList<DownloadEntity>
)
