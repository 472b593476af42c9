package com.veltanex.profile.story

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.veltanex.profile.story.callback.MomentzView
import com.veltanex.profile.story.callback.StoryItemListener
import com.veltanex.profile.story.callback.StoryPlayback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoryPlaybackTest {

    @Test
    fun playsInOrderPausesResumesAndCloses() {
        val context: Application = ApplicationProvider.getApplicationContext()
        val views = listOf(MomentzView(View(context), 1.0, null), MomentzView(View(context), 2.0, null))
        val shown = ArrayList<Int>()
        var closed = 0
        val playback = StoryPlayback(context, views, FrameLayout(context), object : StoryItemListener {
            override fun onItemClick(view: View, storyPlayback: StoryPlayback, position: Int) {
                assertSame(views[position].view, view)
                shown.add(position)
            }

            override fun onClose() {
                closed++
            }
        })
        val looper = shadowOf(Looper.getMainLooper())

        playback.start()
        assertEquals(listOf(0), shown)
        looper.idleFor(Duration.ofMillis(1100))
        assertEquals(listOf(0, 1), shown)

        playback.pause(true)
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(0, closed)

        playback.resume()
        looper.idleFor(Duration.ofMillis(1500))
        assertEquals(0, closed)
        looper.idleFor(Duration.ofMillis(600))
        assertEquals(listOf(0, 1), shown)
        assertEquals(1, closed)
    }
}
