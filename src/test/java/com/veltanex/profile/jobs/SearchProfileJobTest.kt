/*
 * Walks through searching for users, opening their profiles and downloading their media from
 * MainActivity's story tab under Robolectric. The data comes from a JSON test network file whose
 * path is given by the instalib.network system property. setUp first empties the Room tables and
 * the Fetch group-0 downloads, because both outlive a test, then builds MainActivity as a premium
 * user and selects the story tab. Helpers find views by id, type queries and open a profile by
 * waiting for the visible UserProfileFragment to show the user. Several tests rewrite the network
 * JSON before opening a screen, so that screen reads the changed data.
 */
package com.veltanex.profile.jobs

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.TestSupport
import com.veltanex.profile.TestSupport.idle
import com.veltanex.profile.TestSupport.waitUntil
import com.veltanex.profile.ViewIds
import com.veltanex.profile.view.activities.DownloadedFilesActivity
import com.veltanex.profile.view.activities.HighlightActivity
import com.veltanex.profile.view.activities.MainActivity
import com.veltanex.profile.view.activities.PostViewActivity
import com.veltanex.profile.view.fragments.PagerIgtvFragment
import com.veltanex.profile.view.fragments.ProfilePhotoDialogFragment
import com.veltanex.profile.view.fragments.TimelineFragment
import com.veltanex.profile.view.fragments.UserProfileFragment
import com.yazilimekibi.instalib.models.FeedNodeModel
import com.yazilimekibi.instalib.models.FriendModel
import com.yazilimekibi.instalib.models.ImageCandidateModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SearchProfileJobTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The data file the app reads. Tests rewrite it in place to change users, follows, posts and
     * highlights.
     */
    private lateinit var network: File
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Room's instance outlives a test
        runBlocking(Dispatchers.IO) { AppServices.db.clearAllTables() }
        TestSupport.initWorkManager(context)
        TestSupport.signIn(context)
        // The property must be set for the run; the !! fails setUp otherwise.
        network = File(System.getProperty("instalib.network")!!)
        AppServices.appStorage.storeBoolean("IS_USER_PREMIUM", true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Fetch's records outlive a test as well
        activity.downloadQueue!!.fetcher!!.let { fetch -> fetch.getDownloadsInGroup(0) { it.forEach { d -> fetch.delete(d.id) } } }
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_story
        idle()
    }

    /**
     * Flattens the view tree under root. The default root is the activity's decor view, so views
     * in a dialog or in another activity need their own root.
     */
    private fun views(root: View = activity.window.decorView): List<View> = TestSupport.views(root)

    /**
     * first throws NoSuchElementException when no view has the id, which fails the test at that
     * step.
     */
    private fun view(id: Int, root: View = activity.window.decorView) = views(root).first { it.id == id }

    private fun rows(listId: Int, root: View = activity.window.decorView): List<View> = TestSupport.rows(root, listId)

    /**
     * The usernames of the search result rows, in list order.
     */
    private fun names() = rows(ViewIds.recyclerview_search).map { it.findViewById<TextView>(ViewIds.txt_username).text.toString() }

    /**
     * The profile page is a child of one of the activity's fragments. The last visible child is
     * taken, and the result is null when no child is visible or when that last one is not a
     * UserProfileFragment.
     */
    private fun profile() = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
        .lastOrNull { it.isVisible } as? UserProfileFragment

    private fun openSearch() {
        view(ViewIds.btn_others).performClick()
        idle()
    }

    private fun search(text: String) {
        (view(ViewIds.txt_search) as EditText).setText(text)
        idle()
    }

    /**
     * Opens search, types the query and clicks the row whose username matches exactly. It then
     * waits until the profile shows that user and returns the fragment it waited for.
     */
    private fun openProfile(query: String, username: String): UserProfileFragment {
        openSearch()
        search(query)
        rows(ViewIds.recyclerview_search).first { it.findViewById<TextView>(ViewIds.txt_username).text == username }.performClick()
        waitUntil { profile()?.user?.userName == username }
        return profile()!!
    }

    /** The URLs of the files handed to Fetch (group 0; thumbnails are group 1). */
    private fun queued(): List<String> {
        // getDownloadsInGroup answers through a callback, so urls is written there, and idle()
        // lets the callback run before the list is returned.
        var urls = emptyList<String>()
        activity.downloadQueue!!.fetcher!!.getDownloadsInGroup(0) { downloads -> urls = downloads.map { it.url } }
        idle()
        return urls
    }

    /**
     * Opens ada.lane's profile and taps the picture; the dialog is then looked up by its tag in
     * the profile's child fragment manager.
     */
    private fun openPhotoDialog(): DialogFragment {
        val profile = openProfile("ada", "ada.lane")
        profile.requireView().findViewById<View>(ViewIds.img_profile_picture).performClick()
        idle()
        return profile.childFragmentManager.findFragmentByTag("ShowProfilePhotoDialogFragment") as DialogFragment
    }

    /**
     * Runs on Dispatchers.IO because Room does not allow queries on the main thread.
     */
    private fun downloadedPosts() = runBlocking(Dispatchers.IO) { AppServices.db.downloadDao().getAllDownloadedPosts() }

    @Test
    fun searchShowsResultsClearsShortQueriesAndKeepsHistory() {
        openSearch()
        search("ada")
        // The query ada matches exactly one user.
        assertEquals(listOf("ada.lane"), names())
        search("ad")
        // A two-letter query clears the results instead of searching.
        assertEquals(emptyList<String>(), names())
        // typed before any answer: the earlier searches refill nothing
        listOf("ben", "ada", "ad").forEach { (view(ViewIds.txt_search) as EditText).setText(it) }
        idle()
        assertEquals(emptyList<String>(), names())

        search("ada")
        rows(ViewIds.recyclerview_search)[0].performClick()
        waitUntil { profile()?.user?.userName == "ada.lane" }
        // Opening the profile writes it to the search history; 100 is the row limit, and ada.lane
        // must be the only entry.
        waitUntil { runBlocking(Dispatchers.IO) { AppServices.db.searchHistoryDao().getSearchHistory(100) }.map { it.userName } == listOf("ada.lane") }

        // a new search screen opens on the recent searches
        activity.onBackPressed()
        idle()
        activity.onBackPressed()
        idle()
        openSearch()
        // With no query typed, the reopened search screen lists the history.
        waitUntil { names() == listOf("ada.lane") }
    }

    @Test
    fun profileBookmarkRemovalIsStored() {
        val bookmark = openProfile("ada", "ada.lane").requireView().findViewById<ImageView>(ViewIds.img_bookmark)
        bookmark.performClick()
        // The resource the drawable was made from shows the bookmark state: ic_bookmark when the
        // user is bookmarked and ic_bookmark_border when not.
        waitUntil { shadowOf(bookmark.drawable).createdFromResId == R.drawable.ic_bookmark }
        bookmark.performClick()
        waitUntil { shadowOf(bookmark.drawable).createdFromResId == R.drawable.ic_bookmark_border }
        // Bookmarks are stored as an array of user ids under BookmarkedUsers. After one set and
        // one unset the array is empty; the default passed in is also an empty array.
        assertEquals(emptyList<Long>(), AppServices.appStorage.getObject("BookmarkedUsers", Array<Long>::class.java, arrayOf())!!.toList())
    }

    @Test
    fun searchBookmarkRemovalIsStored() {
        // The row is looked up again each time because its views can be rebound after a click.
        fun bookmark() = rows(ViewIds.recyclerview_search)[0].findViewById<ImageView>(ViewIds.btn_bookmark)
        openSearch()
        search("ada")
        bookmark().performClick()
        waitUntil { shadowOf(bookmark().drawable).createdFromResId == R.drawable.ic_bookmark }
        bookmark().performClick()
        waitUntil { shadowOf(bookmark().drawable).createdFromResId == R.drawable.ic_bookmark_border }

        // a new search screen starts from the stored bookmarks
        activity.onBackPressed()
        idle()
        openSearch()
        search("ada")
        // The border icon on the fresh screen shows that the removal was read back from storage,
        // not kept from the old screen.
        assertEquals(R.drawable.ic_bookmark_border, shadowOf(bookmark().drawable).createdFromResId)
    }

    @Test
    fun privateUserYouDontFollowOpensInTheNetworksApp() {
        openSearch()
        search("cara")
        rows(ViewIds.recyclerview_search)[0].performClick()
        idle()
        // For a private user the account does not follow, the click starts a view of the network's
        // profile URI instead of the in-app profile.
        assertEquals("http://instagram.com/_u/cara.diaz", shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test
    fun profileShowsCountsAndFollowsThroughTheNetwork() {
        val root = JSONObject(network.readText())
        val users = root.getJSONArray("users")
        // The user with id 1009, hal.ives, gets 1 follower and 2 followings in the network file
        // before the profile opens.
        for (i in 0 until users.length()) if (users.getJSONObject(i).getLong("id") == 1009L) {
            users.getJSONObject(i).put("followers", org.json.JSONArray("[1002]")).put("followings", org.json.JSONArray("[1002, 1003]"))
        }
        network.writeText(root.toString())

        val page = openProfile("hal", "hal.ives").requireView()
        // The counts come from the changed file: 0 posts, 1 follower and 2 followings.
        assertEquals("0", page.findViewById<TextView>(ViewIds.txt_post_count).text.toString())
        assertEquals("1", page.findViewById<TextView>(ViewIds.txt_follower_count).text.toString())
        assertEquals("2", page.findViewById<TextView>(ViewIds.txt_following_count).text.toString())

        page.findViewById<View>(ViewIds.btn_follow).performClick()
        idle()
        assertEquals(View.VISIBLE, page.findViewById<View>(ViewIds.btn_unfollow).visibility)
        assertEquals(View.GONE, page.findViewById<View>(ViewIds.btn_follow).visibility)
        // Following is written to the network file, where the first user entry now lists 1009
        // among its followings.
        val account = JSONObject(network.readText()).getJSONArray("users").getJSONObject(0)
        assertTrue(account.getJSONArray("followings").toString().contains("1009"))

        page.findViewById<View>(ViewIds.img_instagram).performClick()
        assertEquals("http://instagram.com/_u/hal.ives", shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test
    fun highlightOpensItsGridAndAnItemInThePostViewer() {
        val page = openProfile("demo", "demo.account").requireView()
        // The highlights load after the profile does, so the test waits for the single reel.
        waitUntil { rows(ViewIds.userHighlightItemsRecyclerView, page).size == 1 }
        val reel = rows(ViewIds.userHighlightItemsRecyclerView, page)[0]
        assertEquals("Trips", reel.findViewById<TextView>(R.id.txt_title).text.toString())
        reel.performClick()
        val intent: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(HighlightActivity::class.java.name, intent.component?.className)

        // The intent that the profile started is replayed into a new HighlightActivity.
        val highlight = Robolectric.buildActivity(HighlightActivity::class.java, intent).setup().get()
        idle()
        val items = rows(ViewIds.userHighlightItemsRecyclerView, highlight.window.decorView)
        assertEquals(1, items.size)
        items[0].performClick()
        val post = shadowOf(highlight).nextStartedActivity
        assertEquals(PostViewActivity::class.java.name, post.component?.className)
        // The item travels as a serialized FeedNodeModel under postData, carrying the post id and
        // the owner's username.
        val model = post.getSerializableExtra("postData") as FeedNodeModel
        assertEquals("7001", model.id)
        assertEquals("demo.account", model.userName)

        // a highlight taken off the network meanwhile opens an empty grid
        network.writeText(JSONObject(network.readText()).also { it.getJSONArray("users").getJSONObject(0).put("highlights", JSONArray()) }.toString())
        val gone = Robolectric.buildActivity(HighlightActivity::class.java, intent).setup().get()
        idle()
        assertEquals(0, rows(ViewIds.userHighlightItemsRecyclerView, gone.window.decorView).size)
    }

    @Test
    fun profilePhotoDialogDownloadsThePhotoOnce() {
        val dialog = openPhotoDialog()
        dialog.requireView().findViewById<View>(ViewIds.btn_download).performClick()
        idle()

        // The profile picture is stored as a downloaded post whose thumbnailUrl is the picture's
        // URL.
        waitUntil { downloadedPosts().size == 1 }
        assertEquals("https://example.invalid/p/1002.jpg", downloadedPosts()[0].thumbnailUrl)

        dialog.requireView().findViewById<View>(ViewIds.btn_download).performClick()
        idle()
        assertEquals(context.getString(R.string.file_already_downloaded_warning), ShadowToast.getTextOfLatestToast())
        // The second press only warns, and Fetch still holds a single group-0 download.
        assertEquals(1, queued().size)
    }

    @Test
    fun profilePhotoDialogSharesAndRepostsTheDownloadedPhoto() {
        val dialog = openPhotoDialog()
        dialog.requireView().findViewById<View>(ViewIds.btn_download).performClick()
        // Share and repost act on the downloaded file, so the test first waits until Fetch has it
        // queued.
        waitUntil { queued().size == 1 }

        // Share has no target package (null) and repost targets the network's app. Both must wrap
        // an ACTION_SEND carrying the file as EXTRA_STREAM in a chooser.
        for ((button, app) in listOf(ViewIds.btn_share to null, ViewIds.btn_repost to "com.instagram.android")) {
            dialog.requireView().findViewById<View>(button).performClick()
            idle()
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals(app, send.`package`)
            assertTrue(send.hasExtra(Intent.EXTRA_STREAM))
        }
    }

    @Test
    fun profilePhotoDialogOpensWithoutPictureVersionsAndKeepsItsFriendWhenRecreated() {
        // DownloadedFilesActivity only hosts the dialog here; its controller is kept so the host
        // can be recreated.
        val host = Robolectric.buildActivity(DownloadedFilesActivity::class.java).setup()
        val picture = "https://example.invalid/p/1002.jpg"
        // Only the hd argument changes between the two dialogs; the list after it is empty both
        // times.
        fun show(hd: ImageCandidateModel?) = ProfilePhotoDialogFragment.newInstance(
            FriendModel(1002L, "ada.lane", "Ada Lane", picture, hd, emptyList(), 2, 1, 1)
        ).show(host.get().supportFragmentManager, "photo").also { idle() }
        // No HD picture and no versions: the dialog opens without a photo.
        show(null)
        (host.get().supportFragmentManager.findFragmentByTag("photo") as DialogFragment).dismiss()

        show(ImageCandidateModel(picture))
        // After recreation the dialog is found again by tag. Its download still uses the friend
        // given to newInstance, so the stored thumbnailUrl is the picture URL.
        host.recreate()
        (host.get().supportFragmentManager.findFragmentByTag("photo") as DialogFragment).requireView().findViewById<View>(ViewIds.btn_download).performClick()
        waitUntil { downloadedPosts().size == 1 }
        assertEquals(picture, downloadedPosts()[0].thumbnailUrl)
    }

    @Test
    fun timelineBulkDownloadDownloadsTheSelectedPostsAndEndsSelection() {
        val profile = openProfile("ada", "ada.lane")
        val page = profile.requireView()
        // ada.lane has two posts in the timeline.
        waitUntil { rows(ViewIds.user_posts_recyclerview, page).size == 2 }
        page.findViewById<View>(ViewIds.nav_file_download).performClick()
        idle()
        // Index 0 of the profile pager is the timeline page.
        val timeline = profile.pageFragments[0] as TimelineFragment
        assertTrue(timeline.isInSelectionMode())

        // the newest post first: P1002B, then P1002A
        rows(ViewIds.user_posts_recyclerview, page)[1].performClick()
        timeline.requireView().findViewById<View>(ViewIds.btn_download).performClick()
        // Downloading ends selection mode and hides the download button.
        waitUntil { downloadedPosts().size == 1 && !timeline.isInSelectionMode() }
        assertEquals("9101", downloadedPosts()[0].postId)
        assertEquals(View.GONE, timeline.requireView().findViewById<View>(ViewIds.btn_download).visibility)

        // both selected, the one already downloaded is skipped
        page.findViewById<View>(ViewIds.nav_file_download).performClick()
        idle()
        // Clicking each row selects both posts.
        rows(ViewIds.user_posts_recyclerview, page).forEach { it.performClick() }
        timeline.requireView().findViewById<View>(ViewIds.btn_download).performClick()
        // The already-downloaded 9101 is skipped, so Fetch ends with one URL per post, two in all.
        waitUntil { queued().size == 2 && !timeline.isInSelectionMode() }
        assertEquals(setOf("https://example.invalid/m/9101.jpg", "https://example.invalid/m/9102.jpg"), queued().toSet())
        waitUntil { downloadedPosts().map { it.postId }.sortedBy { it } == listOf("9101", "9102") }
    }

    @Test
    fun timelineAndIgtvTabsLoadTheNextPageByTheCursorAtTheEnd() {
        val root = JSONObject(network.readText())
        val users = root.getJSONArray("users")
        val ada = (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("username") == "ada.lane" }
        // Twelve extra images, with times 1 to 12, are appended to ada.lane's posts.
        for (n in 1..12) ada.getJSONArray("posts").put(JSONObject().put("id", "p$n").put("shortcode", "XP$n").put("type", "GraphImage").put("time", n))
        // Thirteen IGTV videos replace ada.lane's igtv list.
        ada.put("igtv", JSONArray((1..13).map { JSONObject().put("id", "v$it").put("shortcode", "XV$it").put("type", "GraphVideo").put("time", it) }))
        network.writeText(root.toString())

        val profile = openProfile("ada", "ada.lane")
        val timeline = profile.pageFragments[0] as TimelineFragment
        // laying out the first page binds its last row, which asks for the next page
        waitUntil { rows(ViewIds.user_posts_recyclerview, timeline.requireView()).size == 14 }
        // Items run newest first: the two original posts, then p12 down to p1 by time.
        assertEquals(listOf("9102", "9101") + (12 downTo 1).map { "p$it" }, timeline.feedItems?.map { it.id })

        // Index 2 of the profile pager is the IGTV tab.
        profile.requireView().findViewById<ViewPager>(ViewIds.viewpager).currentItem = 2
        idle()
        val igtv = profile.pageFragments[2] as PagerIgtvFragment
        waitUntil { rows(ViewIds.user_posts_recyclerview, igtv.requireView()).size == 13 }
        // All 13 videos are listed, newest first.
        assertEquals((13 downTo 1).map { "v$it" }, igtv.igtvItems?.map { it.id })
    }

    @Test
    fun igtvTabWithoutVideosShowsItsEmptyStateAgainOnANewView() {
        val profile = openProfile("ada", "ada.lane")
        profile.requireView().findViewById<ViewPager>(ViewIds.viewpager).currentItem = 2
        idle()
        val igtv = profile.pageFragments[2]
        waitUntil { igtv.requireView().findViewById<View>(ViewIds.lyt_empty).visibility == View.VISIBLE }
        // The page's view is made again, the fragment kept.
        profile.childFragmentManager.beginTransaction().detach(igtv).commitNow()
        profile.childFragmentManager.beginTransaction().attach(igtv).commitNow()
        waitUntil { igtv.requireView().findViewById<View>(ViewIds.lyt_empty).visibility == View.VISIBLE }
    }

    @Test
    fun storyTabMarksVideosAndDownloadsTheSelectedStory() {
        val profile = openProfile("finn", "finn.gray")
        val page = profile.requireView()
        // Index 1 of the profile pager is the story tab.
        page.findViewById<ViewPager>(ViewIds.viewpager).currentItem = 1
        idle()
        val stories = profile.pageFragments[1]
        waitUntil { rows(ViewIds.user_posts_recyclerview, stories.requireView()).size == 1 }
        // finn.gray's single story is a video, so its row shows icon_video.
        assertEquals(View.VISIBLE, rows(ViewIds.user_posts_recyclerview, stories.requireView())[0].findViewById<View>(ViewIds.icon_video).visibility)

        page.findViewById<View>(ViewIds.nav_file_download).performClick()
        idle()
        rows(ViewIds.user_posts_recyclerview, stories.requireView())[0].performClick()
        stories.requireView().findViewById<View>(ViewIds.btn_download).performClick()
        waitUntil { downloadedPosts().size == 1 && !stories.isInSelectionMode() }
        assertEquals("8301", downloadedPosts()[0].postId)
    }

    @Test
    fun igtvTabDownloadsTheSelectionAndTheNextSelectionStartsEmpty() {
        val profile = openProfile("demo", "demo.account")
        val page = profile.requireView()
        page.findViewById<ViewPager>(ViewIds.viewpager).currentItem = 2
        idle()
        val igtv = profile.pageFragments[2]
        waitUntil { rows(ViewIds.user_posts_recyclerview, igtv.requireView()).size == 1 }

        page.findViewById<View>(ViewIds.nav_file_download).performClick()
        idle()
        rows(ViewIds.user_posts_recyclerview, igtv.requireView())[0].performClick()
        igtv.requireView().findViewById<View>(ViewIds.btn_download).performClick()
        // The download ends selection mode.
        waitUntil { downloadedPosts().size == 1 && !igtv.isInSelectionMode() }
        assertEquals("5001", downloadedPosts()[0].postId)

        page.findViewById<View>(ViewIds.nav_file_download).performClick()
        idle()
        // Entering selection again shows the row unchecked, so the previous selection was cleared.
        assertFalse(rows(ViewIds.user_posts_recyclerview, igtv.requireView())[0].findViewById<CheckBox>(ViewIds.checkbox).isChecked)
    }
}
