package com.veltanex.profile.utils

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.tonyodev.fetch2.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadQueueTest {

    @Test
    fun publishesTheFinishedRowAndCallsBackOncePerBatch() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val source = File.createTempFile("src", ".jpg").apply { writeText("image bytes") }
        // The pending MediaStore row BaseActivity inserts, written through the content resolver.
        val row = Uri.parse("content://media/external_primary/images/media/7")
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(row, written)
        val thumb = File(app.filesDir, "thumb_${System.nanoTime()}.jpg")

        var completed = 0
        val queue = DownloadQueue()
        queue.attach(activity, app.contentResolver) { completed++ }
        queue.enqueue(listOf(Request(source.toURI().toString(), thumb.path), Request(source.toURI().toString(), row)), "batch")

        val deadline = System.currentTimeMillis() + 10_000
        while (completed == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, completed)
        assertEquals("image bytes", written.toString())
        assertEquals("image bytes", thumb.readText())
        val update = shadowOf(app.contentResolver).updateStatements.single()
        assertEquals(row, update.uri)
        assertEquals(0, update.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }
}
