/*
 * Drives the media ranking tab of MainActivity and the post viewer PostViewActivity under
 * Robolectric, against the demo data that InstalibSDK's repository serves. setUp fixes the stored
 * flags and the signed-in account before any activity is built. startMediaTab writes the premium
 * flag before it builds MainActivity, so the screen can read the flag while it sets up. The post
 * tests open PostViewActivity with a postType extra that chooses where the post comes from: a
 * serialized post object, or a shortcode for a plain post, an IGTV video or a sidecar.
 * downloadAndWait then clicks a download-type button and reads the Room download tables to see
 * what was stored.
 */
package com.veltanex.profile.jobs

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.TestSupport
import com.veltanex.profile.TestSupport.idle
import com.veltanex.profile.TestSupport.views
import com.veltanex.profile.TestSupport.waitUntil
import com.veltanex.profile.ViewIds
import com.veltanex.profile.view.activities.MainActivity
import com.veltanex.profile.view.activities.PostViewActivity
import com.yazilimekibi.instalib.InstalibSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MediaPostJobTest {
    /**
     * The application context that every test shares for the activities, WorkManager and storage
     * calls.
     */
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // The overlay test below expects the sync chain that Main starts to stay pending, so
        // WorkManager is initialised through this helper before any activity exists.
        TestSupport.initWorkManagerWithoutWork(context)
        // as Splash leaves them before Main opens
        AppServices.appStorage.storeBoolean("LanguageChange", false)
        AppServices.appStorage.storeBoolean("isFirstOpenApp", true)
        TestSupport.signIn(context)
        // the media sync of the worker chain
        InstalibSDK.repository.getUserMediaDataBatch(null)
    }

    /**
     * The premium flag is stored before the activity is built because the ranking gate reads it;
     * SettingsPremiumJobTest shows a free user meeting the purchase dialog instead of the list.
     */
    private fun startMediaTab(premium: Boolean): MainActivity {
        AppServices.appStorage.storeBoolean("IS_USER_PREMIUM", premium)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the media item switches the bottom navigation, and idle() then lets the
        // fragment transactions and layout that follow run.
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_media
        idle()
        return activity
    }

    /**
     * The rows of the media list, found anywhere under the decor view.
     */
    private fun mediaRows(activity: MainActivity): List<View> = TestSupport.rows(activity.window.decorView, ViewIds.mediaListRecyclerView)

    /**
     * Reads the text of one TextView id from every row in list order, so comparing the result with
     * a list checks both the values and their order.
     */
    private fun counts(activity: MainActivity, id: Int) = mediaRows(activity).map { it.findViewById<TextView>(id).text.toString() }

    @Test
    fun rankingListsPostsInOrderAndOpensOne() {
        val activity = startMediaTab(premium = true)
        TestSupport.clickText(activity.window.decorView, activity.getString(R.string.media_title_most_liked))

        // DEMO1 has 4 likers, DEMO2 2, DEMO3 1
        waitUntil { counts(activity, ViewIds.txt_like_count) == listOf("4", "2", "1") }
        // The first row is DEMO1, the post with 4 likers, so clicking it must start the viewer for
        // that shortcode.
        mediaRows(activity)[0].performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PostViewActivity::class.java.name, started.component!!.className)
        assertEquals("DEMO1", started.getStringExtra("postShortcode"))
    }

    @Test
    fun loadingOverlayWhileMediaSyncsAndAnEmptyState() {
        // hal.ives has no posts
        TestSupport.signIn(context, 1009L)
        val activity = startMediaTab(premium = true)
        // first throws when no view has the id, so this line also checks that the layout contains
        // the overlay.
        val overlay = views(activity.window.decorView).first { it.id == ViewIds.lyt_data_loading }
        // the sync chain Main started is pending
        assertEquals(View.VISIBLE, overlay.visibility)

        // This account has no posts, so choosing a ranking ends in the lyt_no_user empty state
        // instead of rows.
        TestSupport.clickText(activity.window.decorView, activity.getString(R.string.media_title_most_liked))
        waitUntil { views(activity.window.decorView).any { it.id == ViewIds.lyt_no_user } }
    }

    /**
     * Builds and sets up the viewer with the given intent, and idle() lets its main-thread work
     * finish before the test reads any views.
     */
    private fun openPost(intent: Intent): PostViewActivity {
        val activity = Robolectric.buildActivity(PostViewActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    private fun postIntent() = Intent(context, PostViewActivity::class.java)

    /**
     * Clicks the button (the toolbar download by default) and waits until a downloaded-post row
     * with this postId exists. It then returns the number of download entries for that post; a
     * sidecar gets one entry per child, so 9003 returns 2. Room refuses queries on the main
     * thread, so the DAO calls run inside runBlocking on Dispatchers.IO.
     */
    private fun downloadAndWait(activity: PostViewActivity, postId: String, button: Int = R.id.img_tool_download): Int {
        activity.findViewById<View>(button).performClick()
        var downloads = 0
        waitUntil {
            runBlocking(Dispatchers.IO) {
                val dao = AppServices.db.downloadDao()
                val post = dao.getAllDownloadedPosts().firstOrNull { it.postId == postId }
                // downloads is written inside the check, so the count from the last check that
                // passed is the one returned; a missing relation counts as 0.
                downloads = post?.let { dao.getPostWithDownloads(it.uid)?.downloads?.size } ?: 0
                post != null
            }
        }
        return downloads
    }

    @Test
    fun imagePostFromItsObjectOpensAndDownloads() {
        // The whole post is passed as the postData extra, to go with postType postData.
        val post = InstalibSDK.repository.getPostDetailSync("DEMO1")
        val activity = openPost(postIntent().putExtra("postType", "postData").putExtra("postData", post))

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.img_post).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.playerView).visibility)
        // DEMO1 is a single image, so post 9001 gets exactly one download entry.
        assertEquals(1, downloadAndWait(activity, "9001"))
        // pressed again: the message, and no second download
        activity.findViewById<View>(R.id.img_tool_download).performClick()
        idle()
        // The second press is answered only by a toast. Its text is compared with the string
        // resource, so the check follows the current locale.
        assertEquals(activity.getString(R.string.file_already_downloaded_warning), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun igtvVideoPlaysOnceItsThumbnailLoadsAndDownloads() {
        // a thumbnail that loads: a PNG served from a file
        val thumbnail = File(context.cacheDir, "5001_t.png")
        // A real 4×4 RGB PNG is written with ImageIO, so the thumbnail decodes as an image.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", thumbnail)
        val network = File(context.filesDir, "instalib/test-network.json")
        // Before the viewer opens, the thumbnail URL in the test network file is replaced by a
        // file URI that points to that PNG, so the thumbnail load succeeds.
        network.writeText(network.readText().replace("https://example.invalid/tv/5001_t.jpg", Uri.fromFile(thumbnail).toString()))
        val activity = openPost(postIntent().putExtra("postType", "igtv").putExtra("postShortcode", "DEMOTV1"))

        val playerView = activity.findViewById<PlayerView>(R.id.playerView)
        assertEquals(View.VISIBLE, playerView.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.img_post).visibility)
        // The test waits for a player to be attached instead of reading it straight after the
        // viewer opens.
        waitUntil { playerView.player != null }
        assertTrue(playerView.player!!.playWhenReady)
        assertEquals(1, downloadAndWait(activity, "5001"))
    }

    @Test
    fun sidecarPostPagesWithItsCounterAndDownloadsEveryChild() {
        val activity = openPost(postIntent().putExtra("postType", "post").putExtra("postShortcode", "DEMO3"))

        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        assertEquals(View.VISIBLE, pager.visibility)
        // The counter is one-based: page index 0 shows 1/2 and index 1 shows 2/2.
        assertEquals("1/2", activity.findViewById<TextView>(R.id.txt_pager_count).text.toString())
        pager.currentItem = 1
        idle()
        assertEquals("2/2", activity.findViewById<TextView>(R.id.txt_pager_count).text.toString())
        // the selected page is a video: it plays, and stops when another page is selected
        val video = activity.pageFragments.get(1).requireView().findViewById<PlayerView>(R.id.playerView).player!!
        assertTrue(video.playWhenReady)
        // BUFFERING with playWhenReady means the player is prepared and asked to play; selecting
        // another page must take it back to IDLE.
        assertEquals(Player.STATE_BUFFERING, video.playbackState)
        pager.currentItem = 0
        idle()
        assertEquals(Player.STATE_IDLE, video.playbackState)
        // Both children of sidecar 9003 are stored, one entry each.
        assertEquals(2, downloadAndWait(activity, "9003"))
    }

    @Test
    fun shareFromTheViewerDownloadsFirstAndRepostGoesToTheNetworksApp() {
        val activity = openPost(postIntent().putExtra("postType", "post").putExtra("postShortcode", "DEMO2"))

        // not yet downloaded: share downloads it and opens no chooser
        assertEquals(1, downloadAndWait(activity, "9002", R.id.nav_share))
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.findViewById<View>(R.id.nav_repost).performClick()
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a send intent aimed at the network app's package.
        assertEquals("com.instagram.android", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.`package`)
    }

    @Test
    fun hashtagsAreCopiedFromTheToolbarAndTheCaptionSheet() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Reads the first item of the primary clip; the !! fails the test if nothing has been
        // copied yet.
        fun copied() = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The controller is kept so the activity can be recreated later in this test.
        val controller = Robolectric.buildActivity(PostViewActivity::class.java, postIntent().putExtra("postType", "post").putExtra("postShortcode", "DEMO1")).setup()
        val activity = controller.get()
        idle()

        activity.findViewById<View>(R.id.btn_copy_hastag).performClick()
        assertEquals("#demo #sample", copied())
        activity.findViewById<View>(R.id.btn_info).performClick()
        idle()
        // The caption sheet is found by its tag, caption, and requireView fails if it has no view
        // yet.
        val sheet = activity.supportFragmentManager.findFragmentByTag("caption")!!.requireView()
        assertEquals("First day #demo #sample", sheet.findViewById<TextView>(ViewIds.txt_caption).text.toString())
        sheet.findViewById<View>(ViewIds.btn_copy).performClick()
        assertEquals("First day #demo #sample", copied())
        sheet.findViewById<View>(ViewIds.btn_copy_hash).performClick()
        assertEquals("#demo #sample", copied())
        activity.findViewById<View>(R.id.btn_copy_text).performClick()
        assertEquals("First day #demo #sample", copied())
        // Recreated, e.g. on rotation, the sheet still shows and copies the caption.
        controller.recreate()
        idle()
        val restored = controller.get().supportFragmentManager.findFragmentByTag("caption")!!.requireView()
        assertEquals("First day #demo #sample", restored.findViewById<TextView>(ViewIds.txt_caption).text.toString())

        // a caption without hashtags copies an empty text
        val video = openPost(postIntent().putExtra("postType", "post").putExtra("postShortcode", "DEMO2"))
        video.findViewById<View>(R.id.btn_copy_hastag).performClick()
        assertEquals("", copied())
    }
}
