package com.veltanex.profile.database

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.veltanex.profile.database.storage.AppStorageImpl
import com.veltanex.profile.models.DownloadEntity
import com.veltanex.profile.models.DownloadedPostEntityModel
import com.veltanex.profile.models.SearchHistoryEntityModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StorageAndDaoTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    data class Sample(val name: String, val count: Int)

    @Test
    fun storageKeepsNumbersAsStringsAndObjectsAsJson() {
        val storage = AppStorageImpl(app)
        storage.storeInt("n", 42)
        assertEquals(42L, storage.getLong("n", 0))
        assertEquals("42", storage.getString("n", null))
        assertEquals(7, storage.getInt("missing", 7))
        assertNull(storage.getObject("missing", Sample::class.java, null))
        storage.storeObject("o", Sample("a", 3))
        assertEquals(Sample("a", 3), storage.getObject("o", Sample::class.java, null))
        storage.remove("o")
        assertEquals(Sample("b", 1), storage.getObject("o", Sample::class.java, Sample("b", 1)))
    }

    @Test
    fun downloadsAndSearchHistoryGoThroughRoom() {
        val db = Room.inMemoryDatabaseBuilder(app, FollowerStatisticsDatabase::class.java)
            .allowMainThreadQueries().build()
        val dao = db.downloadDao()
        val postId = dao.insertDownloadedPostEntity(
            DownloadedPostEntityModel(1L, "u", "U", null, "p1", "t", "/t", 5, "#a", "GraphImage", "s")
        )
        val file = DownloadEntity(0, "http://x/1.jpg", "/f/1.jpg", "GraphImage", 6).apply { this.postId = postId }
        dao.insertAllDownloads(arrayListOf(file))
        val read = dao.getPostWithDownloads(postId.toInt())!!
        assertEquals("p1", read.post.postId)
        assertEquals(listOf("/f/1.jpg"), read.downloads.map { it.sourcePath })
        dao.deleteAllDownloads(read.downloads)
        dao.deleteDownloadedPost(read.post)
        assertNull(dao.getPostWithDownloads(postId.toInt()))

        val history = db.searchHistoryDao()
        history.insertSearchHistory(SearchHistoryEntityModel().apply { userName = "x"; userId = 9 })
        assertEquals(listOf("x"), history.getSearchHistory(10).map { it.userName })
        history.deleteAllSearchHistory()
        assertEquals(0, history.getSearchHistory(10).size)
        db.close()
    }
}
