/*
 * Room data access for downloaded posts and their download entries. Posts and download rows are
 * inserted and deleted in separate calls. Reads return either one post with its downloads or all
 * posts.
 */
package com.veltanex.profile.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.veltanex.profile.models.DownloadEntity
import com.veltanex.profile.models.DownloadedPostEntityModel
import com.veltanex.profile.models.PostWithDownloadsEntityModel

@Dao
interface DownloadDao {

    /**
     * Room returns the row id of the newly inserted post.
     */
    @Insert
    fun insertDownloadedPostEntity(downloadedPostEntity: DownloadedPostEntityModel): Long

    @Insert
    fun insertAllDownloads(downloads: MutableList<DownloadEntity>)

    @Delete
    fun deleteDownloadedPost(downloadedPostEntity: DownloadedPostEntityModel)

    @Delete
    fun deleteAllDownloads(downloads: MutableList<DownloadEntity>)

    @Transaction
    @Query("SELECT * FROM DownloadedPostEntity WHERE id = :downloadedPostId")
    fun getPostWithDownloads(downloadedPostId: Int?): PostWithDownloadsEntityModel?

    @Transaction
    @Query("SELECT * FROM DownloadedPostEntity")
    fun getAllDownloadedPosts(): MutableList<DownloadedPostEntityModel>
}
