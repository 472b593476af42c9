/*
 * Robolectric tests of the download library. DownloadedFilesActivity downloads posts and records
 * them through DownloadDao. It writes each file into the media store and lets the user list, open,
 * share, copy and delete the downloads. Every test starts from emptyLibrary, which signs in,
 * empties the database and the download queue, and installs MediaStoreProvider, so each download's
 * sourcePath names one of the provider's rows. image, video and sidecar build posts from local
 * files written by source, so downloads read file URIs. Work finishes on other threads, so the
 * tests wait on the DAO, the provider or the views with waitFor instead of asserting at once.
 */
package com.veltanex.profile.jobs

import android.app.Application
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Looper
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.exoplayer2.ui.PlayerView
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.TestSupport
import com.veltanex.profile.TestSupport.layout
import com.veltanex.profile.TestSupport.texts
import com.veltanex.profile.TestSupport.waitFor
import com.veltanex.profile.database.DownloadDao
import com.veltanex.profile.utils.DownloadQueue
import com.veltanex.profile.view.activities.DownloadedFilesActivity
import com.veltanex.profile.view.fragments.DownloadPreviewFragment
import com.yazilimekibi.instalib.models.FeedNodeModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class DownloadsJobTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun emptyLibrary() {
        TestSupport.initWorkManagerWithoutWork(context)
        // A signed-in account is in place before any activity is built.
        TestSupport.signIn(context)
        // Room's instance outlives a test; each test starts from an empty library.
        runBlocking(Dispatchers.IO) { AppServices.db.clearAllTables() }
        // The pending list also lives for the whole process, so entries left by an earlier test
        // are dropped.
        DownloadQueue.pendingList().clear()
        // Registered under MediaStore.AUTHORITY, so resolver calls for media URIs reach this
        // provider. A fresh provider per test starts with no rows.
        media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    /**
     * Assigned in emptyLibrary. Tests read its rows to find the file behind a sourcePath.
     */
    private lateinit var media: MediaStoreProvider

    /**
     * The device's media store, which Robolectric does not have: rows with a name and a pending
     * flag, each with its file.
     */
    class MediaStoreProvider : ContentProvider() {
        /**
         * pending is a var because update changes it; name and file are fixed at insert.
         */
        class Row(val name: String?, var pending: Int?, val file: File)

        /**
         * Keyed by the full row URI the provider handed out.
         */
        val rows = HashMap<Uri, Row>()

        override fun onCreate() = true

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // The id is one more than the current row count, so the first insert gets id 1 and
            // file media/1, and the second gets id 2 and media/2.
            val row = ContentUris.withAppendedId(uri, rows.size + 1L)
            // Row is built before the map changes, so rows.size + 1 here gives the same number as
            // the id above.
            rows[row] = Row(values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING), File(context!!.filesDir, "media/${rows.size + 1}"))
            return row
        }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
            // An unknown URI updates nothing and reports 0 rows.
            val row = rows[uri] ?: return 0
            // Only IS_PENDING is read; a missing value leaves pending null.
            row.pending = values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING)
            return 1
        }

        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
            // Deleting a row also removes its file, so tests can check that the file is gone.
            val row = rows.remove(uri) ?: return 0
            row.file.delete()
            return 1
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val row = rows[uri] ?: throw FileNotFoundException(uri.toString())
            // The file and its folder under files/media are created on the first open.
            row.file.parentFile?.mkdirs()
            // parseMode turns mode strings such as "w" or "rw" into open flags.
            return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
        }

        /**
         * No query gets an answer; any resolver query here receives a null cursor.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun downloadFetchesThumbnailAndEveryChildAndRecordsThePost() {
        val activity = Robolectric.buildActivity(DownloadedFilesActivity::class.java).setup().get()
        // A sidecar with one image child and one video child. The assertions below expect one
        // download row per child, in order, and none for the sidecar itself.
        val post = sidecar("d1", image("d1a"), video("d1b"))

        activity.downloadFile(post)

        // singleOrNull stays null until exactly one post row exists.
        val saved = waitFor("the post's rows") { dao { getAllDownloadedPosts() }.singleOrNull() }
        // The activity shows this text on screen as the download starts.
        assertTrue(texts(activity.window.decorView).contains("Download started"))
        val files = dao { getPostWithDownloads(saved.uid) }!!.downloads
        assertEquals("d1", saved.postId)
        assertEquals(listOf("GraphImage", "GraphVideo"), files.map { it.type })
        assertEquals(post.feedNodeModel!!.map { it.sourceUrl }, files.map { it.url })
        // Each child went to its own MediaStore row, published once its file was written.
        val rows = files.map { media.rows[Uri.parse(it.sourcePath)]!! }
        // Polled, because the publish can land after the rows are recorded.
        waitFor("the rows published") { true.takeIf { rows.all { it.pending == 0 } } }
        // Each name is the child's id plus an extension for its type: .jpg for the image, .mp4 for
        // the video.
        assertEquals(listOf("d1a.jpg", "d1b.mp4"), rows.map { it.name })
        // Each file holds its source's text, which source set to the name, so the bytes were
        // copied from the served file.
        assertEquals(listOf("d1a", "d1b"), rows.map { it.file.readText() })
        // The thumbnail comes from the sidecar's thumbnailUrl, whose file holds "thumb_d1".
        assertEquals("thumb_d1", File(saved.thumbnailPath!!).readText())

        var exists: Boolean? = null
        // The second child's URL, so a child of a sidecar also counts as downloaded.
        activity.checkDownloadExists(post.feedNodeModel!![1].sourceUrl) { exists = it }
        assertEquals(true, waitFor("the check") { exists })
    }

    @Test
    fun checkDownloadExistsComparesTheUrlBeforeTheQuery() {
        val activity = Robolectric.buildActivity(DownloadedFilesActivity::class.java).setup().get()
        val post = image("q1")
        // The stored URL now ends in "?sig=1".
        post.sourceUrl += "?sig=1"
        activity.downloadFile(post)

        val base = post.sourceUrl!!.substringBefore("?")
        // Expected: a different query and no query both match the stored file, while another
        // post's URL and null do not.
        val urls = listOf("$base?sig=2", base, base.replace("q1", "q2"), null)
        val answers = HashMap<String?, Boolean>()
        // All four checks start before any answer arrives. Answers are keyed by URL, with null as
        // one of the keys.
        urls.forEach { url -> activity.checkDownloadExists(url) { answers[url] = it } }
        // Waits until all four callbacks have answered.
        waitFor("the answers") { answers.takeIf { it.size == urls.size } }
        assertEquals(listOf(true, true, false, false), urls.map { answers[it] })
    }

    @Test
    fun shareSendsADownloadedFileAtOnceAndDownloadsAnotherFirst() {
        val controller = Robolectric.buildActivity(DownloadedFilesActivity::class.java).setup()
        val activity = controller.get()
        val shared = image("s1")
        activity.downloadFile(shared)
        val sharedRow = waitFor("the first download") { dao { getAllDownloadedPosts() }.singleOrNull() }
            .let { dao { getPostWithDownloads(it.uid) }!!.downloads.single().sourcePath }
        shadowOf(Looper.getMainLooper()).idle()
        // Empties the queue of started activities, so the next read sees only the chooser.
        while (shadowOf(activity).nextStartedActivity != null) Unit

        // Repost of a downloaded file: the chooser opens at once, limited to the network's app.
        activity.sharePost(shared, inInstagram = true)
        // waitFor, because the chooser starts only after the post is read off the main thread.
        val repost = waitFor("the repost chooser") { shadowOf(activity).nextStartedActivity }
        val repostTarget = repost.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER, repost.action)
        // The chooser's target is limited to the network app's package.
        assertEquals("com.instagram.android", repostTarget.`package`)
        // The shared stream is the file already recorded for s1, not a new download.
        assertEquals(sharedRow, repostTarget.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertEquals("caption s1 #a", repostTarget.getStringExtra(Intent.EXTRA_TEXT))
        // Still one post row, so sharing a downloaded post does not download it again.
        assertEquals(1, dao { getAllDownloadedPosts() }.size)

        // A file not yet downloaded is downloaded first, then shared.
        val fresh = video("s2")
        activity.sharePost(fresh)
        val share = waitFor("the share chooser") { shadowOf(activity).nextStartedActivity }
        val shareTarget = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Found by postId, because the library now holds both posts.
        val freshRow = dao { getAllDownloadedPosts() }.single { it.postId == "s2" }
            .let { dao { getPostWithDownloads(it.uid) }!!.downloads.single().sourcePath }
        // The MIME type follows the video post. With no package set, the user can pick any app.
        assertEquals("video/*", shareTarget.type)
        assertNull(shareTarget.`package`)
        assertEquals(freshRow, shareTarget.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun libraryListsDownloadsAndDeletesOne() {
        val activity = Robolectric.buildActivity(DownloadedFilesActivity::class.java).setup().get()
        val empty = activity.findViewById<View>(R.id.lyt_empty)
        val list = activity.findViewById<RecyclerView>(R.id.userListRecyclerView)
        // Before any download, the empty layout is visible.
        waitFor("the empty state") { true.takeIf { empty.visibility == View.VISIBLE } }

        // A download completing while the library is open reloads it, and the list shows again.
        activity.downloadFile(image("l1"))
        // The list appears only after the download's rows are recorded and the library reloads.
        waitFor("the list") { true.takeIf { list.visibility == View.VISIBLE && list.adapter!!.itemCount == 1 } }
        assertEquals(View.GONE, empty.visibility)
        val saved = dao { getAllDownloadedPosts() }.single()
        val thumbnail = File(saved.thumbnailPath!!)
        val file = media.rows[Uri.parse(dao { getPostWithDownloads(saved.uid) }!!.downloads.single().sourcePath)]!!.file
        // Both files may be written after the rows, so they are polled for.
        waitFor("the files") { true.takeIf { thumbnail.exists() && file.exists() } }

        // Layout makes the RecyclerView bind its first row, which the lookups below read.
        layout(activity)
        assertEquals("caption l1 #a", list.getChildAt(0).findViewById<TextView>(R.id.expandable_text).text.toString())
        // The row's delete icon removes the whole post.
        list.getChildAt(0).findViewById<View>(R.id.img_delete).performClick()
        waitFor("the item removed") { true.takeIf { list.adapter!!.itemCount == 0 } }
        assertTrue(dao { getAllDownloadedPosts() }.isEmpty())
        assertNull(dao { getPostWithDownloads(saved.uid) })
        // Deleting also removes the thumbnail file and the media store row along with its file.
        assertFalse(thumbnail.exists())
        assertFalse(file.exists())
    }

    @Test
    fun detailOfASidecarPagesAndCopiesTheCaption() {
        val activity = Robolectric.buildActivity(DownloadedFilesActivity::class.java).setup().get()
        activity.downloadFile(sidecar("p1", image("p1a"), image("p1b")))
        val list = activity.findViewById<RecyclerView>(R.id.userListRecyclerView)
        waitFor("the list") { true.takeIf { list.adapter!!.itemCount == 1 && list.visibility == View.VISIBLE } }
        layout(activity)

        // Tapping the row opens the detail view for the post.
        list.getChildAt(0).performClick()
        // The pager label appears once the detail binds; its view may not exist before then.
        val count = waitFor("the detail") { activity.findViewById<TextView>(R.id.txt_pager_count)?.takeIf { it.text.isNotEmpty() } }
        layout(activity)
        shadowOf(Looper.getMainLooper()).idle()
        // One-based page number over the number of children, so the first of two children gives
        // "1/2".
        assertEquals("1/2", count.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.img_post).visibility)
        // The detail must not report the item as deleted.
        assertFalse(ShadowToast.showedToast(context.getString(R.string.download_item_deleted)))

        val copy = activity.findViewById<View>(R.id.btn_copy_text)
        assertEquals(View.VISIBLE, copy.visibility)
        copy.performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("caption p1 #a", clipboard.primaryClip!!.getItemAt(0).text.toString())
        activity.findViewById<View>(R.id.btn_copy_hastag).performClick()
        // The hashtag button copies only the tags, here "#a".
        assertEquals("#a", clipboard.primaryClip!!.getItemAt(0).text.toString())

        activity.findViewById<View>(R.id.btn_share).performClick()
        // Share in the detail sends the first child's file, which is the page now shown.
        val first = dao { getAllDownloadedPosts() }.single().let { dao { getPostWithDownloads(it.uid) }!!.downloads[0].sourcePath }
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(first, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun libraryItemMenuCopiesOpensTheOwnerSharesAndReposts() {
        val activity = openLibrary(image("m1"))
        val list = activity.findViewById<RecyclerView>(R.id.userListRecyclerView)
        val row = dao { getAllDownloadedPosts() }.single().let { dao { getPostWithDownloads(it.uid) }!!.downloads.single().sourcePath }
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Opens the row's menu and picks the item as a user taps it.
        fun pick(id: Int, item: View = list.getChildAt(0)) {
            item.findViewById<View>(R.id.icon_more).performClick()
            // The menu appears in the latest popup window, whose single ListView holds the menu
            // items.
            val items = TestSupport.views(shadowOf(activity.application).latestPopupWindow.contentView).filterIsInstance<ListView>().single()
            // Finds the item's position by its menu id, so the menu's order does not matter.
            val position = (0 until items.adapter.count).single { (items.adapter.getItem(it) as MenuItem).itemId == id }
            // performItemClick runs the popup's item listener, as a tap would.
            items.performItemClick(null, position, position.toLong())
        }

        pick(R.id.menu_copytags)
        assertEquals("#a", clipboard.primaryClip!!.getItemAt(0).text.toString())
        pick(R.id.menu_copyall)
        assertEquals("caption m1 #a", clipboard.primaryClip!!.getItemAt(0).text.toString())

        pick(R.id.menu_open_insta)
        val open = shadowOf(activity).nextStartedActivity
        assertEquals("com.instagram.android", open.`package`)
        // The profile URL is built from the post's owner name.
        assertEquals("http://instagram.com/_u/owner", open.dataString)

        // Share has no target package, while repost is limited to the network's app; both stream
        // the same file.
        for ((id, target) in listOf(R.id.menu_share to null, R.id.menu_repost to "com.instagram.android")) {
            pick(id)
            val chooser = waitFor("the chooser") { shadowOf(activity).nextStartedActivity }
            val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(target, share.`package`)
            assertEquals(row, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        }

        // a post without a caption copies an empty tag list
        activity.downloadFile(image("m2").apply { text = null })
        // There are two rows now, and layout binds both, so the row with the empty caption can be
        // found.
        waitFor("the second row") { true.takeIf { list.adapter!!.itemCount == 2 } }
        layout(activity)
        // Picks the row whose caption text is empty, whatever its position.
        pick(R.id.menu_copytags, (0 until 2).map { list.getChildAt(it) }.single { it.findViewById<TextView>(R.id.expandable_text).text.isEmpty() })
        assertEquals("", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Share and repost read the post off the main thread; leaving before they answer ends quietly.
        assertEquals(emptyList<Throwable>(), TestSupport.uncaught {
            pick(R.id.menu_share)
            pick(R.id.menu_repost)
            // The activity is destroyed right after both picks, before their background reads
            // return.
            library.pause().stop().destroy()
        })
    }

    @Test
    fun detailOfASidecarVideoKeepsOnePlayerAndPlaysAgainWhenRecreated() {
        openDetail(sidecar("r1", video("r1a"), image("r1b")))
        // Waits for the single shown PlayerView that has a player, which is the video child's
        // page.
        val page = waitFor("the video page") { playerViews().singleOrNull { it.player != null } }
        // Played again, as selecting its page does: the player before is released.
        FragmentManager.findFragment<DownloadPreviewFragment>(page).playDownload()
        // Exactly one receiver for volume changes, so the released player left none behind.
        assertEquals(1, shadowOf(context as Application).registeredReceivers.count { it.intentFilter.hasAction("android.media.VOLUME_CHANGED_ACTION") })

        // Recreated, e.g. on rotation: the page shows its video and plays it again.
        library.recreate()
        // After recreate, library.get() returns the new activity, which playerViews reads.
        waitFor("the video page again") { playerViews().singleOrNull { it.player != null && it.visibility == View.VISIBLE } }
    }

    private fun playerViews() = TestSupport.views(library.get().window.decorView).filterIsInstance<PlayerView>()

    @Test
    fun detailOfAVideoPlaysItsFileAndRepostsOpensTheOwnerAndDeletes() {
        val activity = openDetail(video("v1"))
        val saved = dao { getAllDownloadedPosts() }.single()
        val row = dao { getPostWithDownloads(saved.uid) }!!.downloads.single().sourcePath
        val player = waitFor("the player") { activity.findViewById<PlayerView>(R.id.playerView)?.takeIf { it.visibility == View.VISIBLE }?.player }
        // The player plays the recorded media store row, not the source URL.
        assertEquals(row, player.currentMediaItem!!.playbackProperties!!.uri.toString())

        activity.findViewById<View>(R.id.btn_repost).performClick()
        // The repost starts at once here, with the video type and the network app's package.
        val repost = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/*", repost.type)
        assertEquals("com.instagram.android", repost.`package`)
        assertEquals(row, repost.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        activity.findViewById<View>(R.id.btn_open_insta).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals("com.instagram.android", open.`package`)
        assertEquals("http://instagram.com/_u/owner", open.dataString)

        val file = media.rows[Uri.parse(row)]!!.file
        // Deleting from the detail returns to the library, which is now empty.
        activity.findViewById<View>(R.id.btn_delete).performClick()
        waitFor("back to the empty library") { true.takeIf { activity.findViewById<View>(R.id.lyt_empty)?.visibility == View.VISIBLE } }
        assertNull(dao { getPostWithDownloads(saved.uid) })
        assertFalse(file.exists())
        assertFalse(File(saved.thumbnailPath!!).exists())
    }

    @Test
    fun detailOfASingleImageShowsItWithoutAPagerLabel() {
        val activity = openDetail(image("i1"))
        waitFor("the image") { true.takeIf { activity.findViewById<View>(R.id.imgview)?.visibility == View.VISIBLE } }
        // A single image has no pager, so the label stays empty and the view pager is gone.
        assertEquals("", activity.findViewById<TextView>(R.id.txt_pager_count).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.viewpager).visibility)
        assertFalse(ShadowToast.showedToast(context.getString(R.string.download_item_deleted)))
    }

    /**
     * Set by openLibrary. Tests that use openLibrary use this controller to recreate or destroy
     * the activity.
     */
    private lateinit var library: ActivityController<DownloadedFilesActivity>

    /** Opens the library and downloads the post into it, laid out once its row shows. */
    private fun openLibrary(post: FeedNodeModel): DownloadedFilesActivity {
        library = Robolectric.buildActivity(DownloadedFilesActivity::class.java).setup()
        val activity = library.get()
        activity.downloadFile(post)
        val list = activity.findViewById<RecyclerView>(R.id.userListRecyclerView)
        // Waits until exactly one row is shown.
        waitFor("the list") { true.takeIf { list.adapter!!.itemCount == 1 && list.visibility == View.VISIBLE } }
        layout(activity)
        return activity
    }

    /** Downloads the post, then taps it in the library. */
    private fun openDetail(post: FeedNodeModel): DownloadedFilesActivity {
        val activity = openLibrary(post)
        // Tapping the first row opens the detail.
        activity.findViewById<RecyclerView>(R.id.userListRecyclerView).getChildAt(0).performClick()
        // btn_delete exists only once the detail is shown.
        waitFor("the detail") { activity.findViewById<View>(R.id.btn_delete) }
        layout(activity)
        // Drains the activities already started, so later reads see only those the test triggers.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        return activity
    }

    private fun source(name: String, ext: String): String {
        val file = File(context.cacheDir, "served/$name.$ext")
        file.parentFile?.mkdirs()
        file.writeText(name)
        return Uri.fromFile(file).toString()
    }

    /**
     * A plain image post with caption "caption <id> #a" and owner "owner", the values the copy and
     * open tests expect.
     */
    private fun image(id: String) = FeedNodeModel().apply {
        this.id = id
        __typename = "GraphImage"
        isVideo = false
        sourceUrl = source(id, "jpg")
        thumbnailUrl = source("thumb_$id", "jpg")
        text = "caption $id #a"
        userName = "owner"
    }

    /**
     * Starts from an image, so it keeps the thumbnail and caption, and swaps the source for an
     * .mp4 file.
     */
    private fun video(id: String) = image(id).apply {
        __typename = "GraphVideo"
        isVideo = true
        sourceUrl = source(id, "mp4")
    }

    /**
     * The parent keeps the source and thumbnail from image; its children are the given posts, in
     * order.
     */
    private fun sidecar(id: String, vararg children: FeedNodeModel) = image(id).apply {
        __typename = "GraphSidecar"
        feedNodeModel = arrayListOf(*children)
    }

    /**
     * Runs the DAO call on the IO dispatcher and blocks for its result, since Room refuses queries
     * on the main thread.
     */
    private fun <T> dao(block: DownloadDao.() -> T): T = runBlocking(Dispatchers.IO) { AppServices.db.downloadDao().block() }
}
