/*
 * Exercises the Stories tab and the story screens against a sample network kept as a JSON file,
 * whose path comes from the instalib.network system property. Tests edit that file: users' current
 * stories, their archived stories and their viewers. They then run sync() to pull it into the SDK
 * repository the way the worker chain does, open MainActivity on the stories tab and wait for list
 * rows to match the data. Several tests count a fragment's lifecycle observers before and after a
 * change, to check that screens left behind stop observing the queries they used. setUp starts
 * WorkManager and signs the account in before any test body runs.
 */
package com.veltanex.profile.jobs

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.TestSupport
import com.veltanex.profile.TestSupport.idle
import com.veltanex.profile.TestSupport.waitUntil
import com.veltanex.profile.ViewIds
import com.veltanex.profile.view.activities.MainActivity
import com.veltanex.profile.view.activities.PostViewActivity
import com.veltanex.profile.view.activities.StoryViewActivity
import com.veltanex.profile.view.fragments.StoryArchiveDetailFragment
import com.veltanex.profile.view.fragments.UserProfileFragment
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.models.FeedNodeModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StoriesJobTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * editUser reads and rewrites this file whole; edits reach the repository only through a later
     * sync().
     */
    private lateinit var network: File
    /**
     * Set by startStoriesTab; helpers that read it fail if called before the tab is started.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        TestSupport.initWorkManager(context)
        TestSupport.signIn(context)
        network = File(System.getProperty("instalib.network")!!)
    }

    /** The syncs the worker chain runs: followers, then stories. */
    private fun sync() {
        // Followers are synced first and stories second, in the worker chain's order.
        InstalibSDK.repository.getUserFollowersAndFollowingsBatch(null)
        InstalibSDK.repository.getUserStoriesBatch(null)
    }

    private fun editUser(id: Long, block: (JSONObject) -> Unit) {
        val root = JSONObject(network.readText())
        val users = root.getJSONArray("users")
        // Every user whose id matches is handed to block, which changes the JSONObject in place;
        // the whole root is then written back.
        for (i in 0 until users.length()) if (users.getJSONObject(i).getLong("id") == id) block(users.getJSONObject(i))
        network.writeText(root.toString())
    }

    /**
     * viewers is raw text spliced into a JSON array, so "1002, 1009" gives two ids and "" gives an
     * empty array; expiry starts at 0, while archiveOwnStories sets it to 1.
     */
    private fun story(id: String, viewers: String) = JSONObject(
        """{"id": "$id", "video": false, "thumbnailUrl": "https://example.invalid/s/${id}_t.jpg", "mediaUrl": "https://example.invalid/s/$id.jpg",
            "duration": 5.0, "time": 1700300100, "expiry": 0, "viewers": [$viewers]}"""
    )

    /** The account's current stories expire (the next sync archives them) and these take their place. */
    private fun archiveOwnStories(vararg current: JSONObject) = editUser(1001) { user ->
        val stories = user.getJSONArray("stories")
        // put returns the same story object, so each moved story is marked with expiry 1 and added
        // to archivedStories.
        for (i in 0 until stories.length()) user.getJSONArray("archivedStories").put(stories.getJSONObject(i).put("expiry", 1))
        // Called with no arguments, this leaves the account with no current story.
        user.put("stories", JSONArray(current.toList()))
    }

    private fun startStoriesTab() {
        // Premium is stored before Main is built, so ranking clicks open their lists; the last
        // test shows the purchase dialog appearing when the flag is false.
        AppServices.appStorage.storeBoolean("IS_USER_PREMIUM", true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_story
        idle()
    }

    private fun views(root: View = activity.window.decorView): List<View> = TestSupport.views(root)

    private fun clickText(text: String) = TestSupport.clickText(activity.window.decorView, text)

    private fun rows(listId: Int): List<View> = TestSupport.rows(activity.window.decorView, listId)

    private fun texts(listId: Int, textId: Int) = rows(listId).map { it.findViewById<TextView>(textId).text.toString() }

    /**
     * Looks one level into child managers and takes the last visible fragment, the screen on top;
     * last throws if none is visible.
     */
    private fun visibleFragment() = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.last { it.isVisible }

    /**
     * observerCount counts the observers on the fragment's lifecycle; an unchanged count after a
     * change shows no observer was left added.
     */
    private fun observers(fragment: Fragment) = (fragment.lifecycle as LifecycleRegistry).observerCount

    @Test
    fun trayAndOwnStoriesFromASyncedNetwork() {
        sync()
        startStoriesTab()

        // followings with a current story: ada.lane and finn.gray
        waitUntil { texts(ViewIds.recyclerview_story_users, ViewIds.txt_username) == listOf("ada.lane", "finn.gray") }
        // the account's one current story, seen by three
        waitUntil { texts(ViewIds.recyclerview_story_list, ViewIds.story_view_count) == listOf("3") }
        // Polls the repository until 8001 is current and has three views, matching the row shown
        // above.
        waitUntil { InstalibSDK.repository.getStoryById("8001")?.viewCount == 3 && InstalibSDK.repository.getStoryById("8001")?.archived == false }

        rows(ViewIds.recyclerview_story_users)[0].performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(StoryViewActivity::class.java.name, intent.component?.className)
        // The first tray row is the following with id 1002, passed to the viewer as the userId
        // extra.
        assertEquals(1002L, intent.getLongExtra("userId", 0))
    }

    @Test
    fun twoImageStoriesPlayInOrderWaitWhilePausedAndClose() {
        // Gives user 1002 a second image story with no viewers, so the viewer has two stories to
        // play.
        editUser(1002) { it.getJSONArray("stories").put(story("8102", "")) }
        val controller = Robolectric.buildActivity(StoryViewActivity::class.java,
            Intent(context, StoryViewActivity::class.java).putExtra("userId", 1002L)).setup()
        val story = controller.get()
        idle()
        // The container's first child is a frame whose child 0 is the shown story's view; moving
        // to the next story replaces that view.
        val frame = story.findViewById<ViewGroup>(R.id.container).getChildAt(0) as ViewGroup
        val first = frame.getChildAt(0)
        assertTrue(first is PhotoView)

        // Advancing 8100 ms moves past the first story: a new PhotoView is in the frame and the
        // activity stays open for the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100))
        val second = frame.getChildAt(0)
        assertTrue(second is PhotoView)
        assertNotSame(first, second)
        assertTrue(!story.isFinishing)

        // Ten paused seconds do not advance or close the viewer; only 8100 ms after resume does
        // the second story end and the activity finish, so the timer stops while paused.
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(!story.isFinishing)
        controller.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100))
        assertTrue(story.isFinishing)
    }

    @Test
    fun ownStoryViewersOpenAProfileAndTheStoryScreensLeftBeforeOutliveTheirListsChanging() {
        // The first sync stores 8001 as current; after the edit, the second sync archives it and
        // stores 8002.
        sync()
        // 8001 is archived; 8002 is current, seen by ada.lane and hal.ives
        archiveOwnStories(story("8002", "1002, 1009"))
        sync()
        startStoriesTab()
        views().first { it.id == ViewIds.btn_archieved }.performClick()
        waitUntil { rows(ViewIds.recyclerview_story_archive).size == 1 }
        rows(ViewIds.recyclerview_story_archive)[0].findViewById<View>(ViewIds.img_post).performClick()
        waitUntil { texts(ViewIds.userListRecyclerView, ViewIds.txt_username).contains("ada.lane") }
        // Two back presses leave the archive detail and the archive, returning to the tab, whose
        // list now holds only 8002.
        repeat(2) { activity.onBackPressed(); idle() }
        waitUntil { rows(ViewIds.recyclerview_story_list).size == 1 }
        rows(ViewIds.recyclerview_story_list)[0].performClick()
        idle()

        waitUntil { texts(ViewIds.userListRecyclerView, ViewIds.txt_username).sorted() == listOf("ada.lane", "hal.ives") }
        rows(ViewIds.userListRecyclerView).first { it.findViewById<TextView>(ViewIds.txt_username).text == "ada.lane" }.performClick()
        waitUntil { visibleFragment() is UserProfileFragment }
        // the archived story's viewers, left before, change with this unfollow
        views().first { it.id == ViewIds.btn_unfollow }.performClick()
        waitUntil { InstalibSDK.repository.getEngagedUser(1002)?.isYouFollowing == false }
        // The queries still observed re-run just after that write.
        Thread.sleep(200)
        // Once the unfollow is written, the profile swaps btn_unfollow for btn_follow.
        waitUntil { views().any { it.id == ViewIds.btn_follow } }

        // the own story's viewers and the archive, both left now, change with the sync archiving 8002
        repeat(2) { activity.onBackPressed(); idle() }
        // Archiving 8002 changes the own-story and archive lists that the left screens once
        // showed; the sync must complete and mark 8002 archived.
        archiveOwnStories()
        sync()
        assertEquals(true, InstalibSDK.repository.getStoryById("8002")?.archived)
    }

    @Test
    fun aSwipeMakesTheThirdOwnStoryCurrentAndShowsItsViewers() {
        // the first story has no viewers
        editUser(1001) { it.getJSONArray("stories").put(story("8002", "1004")).put(story("8003", "1010")).getJSONObject(0).put("viewers", JSONArray()) }
        // Appends 8002 and 8003 with one viewer each, after clearing the viewers of the story at
        // index 0, the account's existing one.
        sync()
        startStoriesTab()
        waitUntil { rows(ViewIds.recyclerview_story_list).size == 3 }
        rows(ViewIds.recyclerview_story_list)[0].performClick()
        // Lays out the activity so the picker has a size and the fling can scroll it.
        TestSupport.layout(activity)
        val picker = views().first { it.id == ViewIds.item_picker } as DiscreteScrollView
        val viewersScreen = visibleFragment()
        // Counted while the first story, which has no viewers, is current.
        val observerCount = observers(viewersScreen)
        // A fast fling carries the picker past the second story to the third, whose single viewer
        // is then listed.
        picker.fling(20_000, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil { texts(ViewIds.userListRecyclerView, ViewIds.txt_username) == listOf("ida.james") }
        // the first story's viewers are observed no more
        assertEquals(observerCount, observers(viewersScreen))
        // The viewer list shows and lyt_no_user is gone, since the third story has a viewer.
        assertTrue(views().any { it.id == ViewIds.userListRecyclerView } && views().none { it.id == ViewIds.lyt_no_user })

        // the sync archives all three while they are shown: no current story is left to pick
        archiveOwnStories()
        sync()
        idle()
        // With no current story left, the picker's adapter ends with zero items.
        assertEquals(0, picker.adapter?.itemCount)
    }

    @Test
    fun rankingsOrderStoriesAndViewers() {
        // A second own story with one viewer gives the rankings two stories to order, 3 views
        // against 1.
        editUser(1001) { it.getJSONArray("stories").put(story("8002", "1002")) }
        sync()
        startStoriesTab()

        clickText(activity.getString(R.string.stories_most_watched))
        waitUntil { texts(ViewIds.mediaListRecyclerView, ViewIds.story_view_count) == listOf("3", "1") }
        val storyList = views().first { it.id == ViewIds.mediaListRecyclerView } as RecyclerView
        rows(ViewIds.mediaListRecyclerView)[0].performClick()
        val post = shadowOf(activity).nextStartedActivity
        assertEquals(PostViewActivity::class.java.name, post.component?.className)
        // Clicking the top row opens PostViewActivity with that story, 8001, passed as a
        // FeedNodeModel under postData.
        assertEquals("8001", (post.getSerializableExtra("postData") as FeedNodeModel).id)
        activity.onBackPressed()
        idle()

        clickText(activity.getString(R.string.stories_least_watched))
        waitUntil { texts(ViewIds.mediaListRecyclerView, ViewIds.story_view_count) == listOf("1", "3") }
        activity.onBackPressed()
        idle()

        clickText(activity.getString(R.string.stories_followers_most_watched))
        waitUntil { texts(ViewIds.storyViewersListRecyclerView, ViewIds.txt_user_name) == listOf("ada.lane", "ben.cole") }
        // The first viewer, 1002, saw both own stories, so its point is 2; the second saw one
        // story.
        assertEquals(listOf("2", "1"), texts(ViewIds.storyViewersListRecyclerView, ViewIds.txt_engagemeng_point))
        val viewerList = views().first { it.id == ViewIds.storyViewersListRecyclerView } as RecyclerView
        activity.onBackPressed()
        idle()

        clickText(activity.getString(R.string.stories_followers_least_watched))
        waitUntil { texts(ViewIds.storyViewersListRecyclerView, ViewIds.txt_user_name).lastOrNull() == "ada.lane" }
        // Five rows appear, with the viewer of both stories placed last.
        assertEquals(5, rows(ViewIds.storyViewersListRecyclerView).size)
        activity.onBackPressed()
        idle()

        clickText(activity.getString(R.string.stories_watched_but_not_follow))
        waitUntil { texts(ViewIds.storyViewersListRecyclerView, ViewIds.txt_user_name) == listOf("hal.ives") }
        rows(ViewIds.storyViewersListRecyclerView)[0].performClick()
        waitUntil { visibleFragment() is UserProfileFragment }

        // a new viewer changes both rankings: the lists left before are not refilled
        val adapters = listOf(storyList.adapter, viewerList.adapter)
        // Adds viewer 1005 to the first story, changing both story and viewer rankings.
        editUser(1001) { it.getJSONArray("stories").getJSONObject(0).getJSONArray("viewers").put(1005) }
        sync()
        idle()
        // The same adapter instances after sync and idle show that the left ranking lists were not
        // re-bound.
        assertEquals(adapters, listOf(storyList.adapter, viewerList.adapter))
    }

    @Test
    fun archiveRefreshesCountsQueuesTheViewersWorkerAndShowsAStorysViewers() {
        sync()
        // the story expires (and gains a viewer): the next sync archives it
        editUser(1001) { it.getJSONArray("stories").getJSONObject(0).getJSONArray("viewers").put(1005) }
        archiveOwnStories()
        sync()
        startStoriesTab()
        views().first { it.id == ViewIds.btn_archieved }.performClick()
        idle()

        waitUntil { texts(ViewIds.recyclerview_story_archive, ViewIds.story_view_count) == listOf("4") }
        assertEquals(4, InstalibSDK.repository.getStoryById("8001")?.viewCount)
        // get() blocks on the future of WorkManager's info list for the unique work named
        // StoryArchiveViewersWorker.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("StoryArchiveViewersWorker").get().isNotEmpty())
        // the list changing again fetches the archive no more
        val archive = visibleFragment()
        val archiveObservers = observers(archive)
        // Writes viewCount 5 straight into the repository; the row follows without a sync.
        InstalibSDK.repository.updateStory(InstalibSDK.repository.getStoryById("8001")!!.also { it.viewCount = 5 })
        waitUntil { texts(ViewIds.recyclerview_story_archive, ViewIds.story_view_count) == listOf("5") }
        // An unchanged observer count shows that the refresh added no new observer for fetching
        // the archive.
        assertEquals(archiveObservers, observers(archive))

        rows(ViewIds.recyclerview_story_archive)[0].findViewById<View>(ViewIds.img_post).performClick()
        waitUntil { visibleFragment() is StoryArchiveDetailFragment }
        waitUntil { texts(ViewIds.userListRecyclerView, ViewIds.txt_username).containsAll(listOf("ada.lane", "ben.cole", "hal.ives")) }
        // unfollowing a viewer changes the list: each friendship answer's observer goes with it
        val detail = visibleFragment()
        val detailObservers = observers(detail)
        val viewers = views().first { it.id == ViewIds.userListRecyclerView } as RecyclerView
        val adapter = viewers.adapter
        rows(ViewIds.userListRecyclerView).first { it.findViewById<TextView>(ViewIds.txt_username).text == "ada.lane" }
            .findViewById<View>(ViewIds.btn_unfollow).performClick()
        // The friendship change re-binds the viewer list with a new adapter.
        waitUntil { viewers.adapter !== adapter }
        // The count is back to the earlier value, so each row's friendship observer was removed
        // along with the old adapter.
        assertEquals(detailObservers, observers(detail))
    }

    @Test
    fun freeUserMeetsThePurchaseDialogInsteadOfARanking() {
        sync()
        startStoriesTab()
        // Premium is turned off only after the tab is open, so the flag is read when a ranking is
        // clicked.
        AppServices.appStorage.storeBoolean("IS_USER_PREMIUM", false)
        clickText(activity.getString(R.string.stories_most_watched))

        // No ranking list opens; instead a ProductPurchaseDialog is found two child-manager levels
        // down, matched by its simple class name.
        assertTrue(views().none { it.id == ViewIds.mediaListRecyclerView })
        assertTrue(activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .any { it.childFragmentManager.fragments.any { f -> f.javaClass.simpleName == "ProductPurchaseDialog" } })
    }
}
