/*
 * Tests the home dashboard of the main activity under Robolectric: its counts, the user-list sheet
 * behind each count, the purchase dialog shown to free users, navigation from strips and buttons,
 * the insights charts and the quick follower refresh. setUp signs in and stores fresh last-sync
 * times so the activity starts no sync chain of its own. Each test instead runs the repository's
 * batch syncs itself, editing the fake network file between two follower syncs to create lost
 * followers, blockers or closed accounts. startMain builds the activity and idles the main looper.
 * home() and homeNav() reach the HomeFragment and the nav controller inside the primary
 * NavHostFragment, and sheets are looked up by their "userList" tag.
 */
package com.veltanex.profile.jobs

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.github.mikephil.charting.charts.LineChart
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.TestSupport
import com.veltanex.profile.TestSupport.clickText
import com.veltanex.profile.TestSupport.texts
import com.veltanex.profile.ViewIds
import com.veltanex.profile.models.CustomAdModel
import com.veltanex.profile.view.activities.BaseActivity
import com.veltanex.profile.view.activities.DownloadedFilesActivity
import com.veltanex.profile.view.activities.MainActivity
import com.veltanex.profile.view.activities.PostViewActivity
import com.veltanex.profile.view.activities.SettingsActivity
import com.veltanex.profile.view.activities.StoryViewActivity
import com.veltanex.profile.view.fragments.HomeFragment
import com.veltanex.profile.view.fragments.ProductPurchaseDialog
import com.veltanex.profile.view.fragments.UserListBottomSheet
import com.veltanex.profile.workmanager.QuickFollowerRefreshWorkManager
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.EngagedUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.database.models.UserStatsModel
import event.bus.core.Event
import event.bus.core.EventBus
import event.bus.core.UnfollowUsersEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeJobTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L
    private lateinit var app: Application
    private lateinit var network: File
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        TestSupport.initWorkManager(app)
        TestSupport.signIn(app)
        network = File(System.getProperty("instalib.network")!!)
        AppServices.appStorage.storeBoolean("LanguageChange", false)
        AppServices.appStorage.storeBoolean("isFirstOpenApp", true)
        // The syncs ran just now, so Main starts no chain of its own.
        val now = System.currentTimeMillis().toString()
        // The 1001 prefix in these keys is the same user id that the syncs below pass.
        AppServices.appStorage.storeString("1001_LastSuccessFollowerTask", now)
        AppServices.appStorage.storeString("RunningTaskForStory_1001_lastLoadTime", now)
    }

    /** The syncs the worker chain runs, twice, with a follower gone (and the other changes made) between them. */
    private fun syncTwiceLosingAFollower(vararg changes: Pair<String, String>) {
        val repository = InstalibSDK.repository
        repository.getUserFollowersAndFollowingsBatch(1001)
        // The pairs are applied in order as plain text replacements over the whole file, and a
        // pair with no match changes nothing. After them, follower 1006 is dropped.
        network.writeText(changes.fold(network.readText()) { text, (from, to) -> text.replace(from, to) }
            .replace("\"followers\": [1002, 1003, 1004, 1005, 1006]", "\"followers\": [1002, 1003, 1004, 1005]"))
        // The second follower sync no longer sees 1006, and that difference is what records it as
        // a lost follower.
        repository.getUserFollowersAndFollowingsBatch(1001)
        repository.getUserMediaDataBatch(1001)
        repository.getUserStoriesBatch(1001)
    }

    @Test
    fun dashboardShowsTheSyncedCountsAndTheLostFollowerSheet() {
        syncTwiceLosingAFollower()
        AppServices.appStorage.storeBoolean("HIDE_ANALYTICS_PROFILEV", false)
        startMain()

        assertEquals("7", text(R.id.txt_total_like))
        assertEquals("3", text(R.id.txt_total_comment))
        // After the syncs, the followers are 1002 to 1005 and the followings are 1002, 1003, 1007
        // and 1008. So 1007 and 1008 do not follow back (2), 1002 and 1003 are mutual (2), 1004
        // and 1005 are not followed (2), and 1006 is lost (1).
        assertEquals("2", text(R.id.txt_not_followers_count))
        assertEquals("1", text(R.id.txt_lost_followers_count))
        assertEquals("?", text(R.id.txt_blockers_count))
        assertEquals("0", text(R.id.txt_close_account_count))
        assertEquals("2", text(R.id.txt_followers_you_not_follow_count))
        assertEquals("2", text(R.id.txt_followers_you_follow_count))
        // The profile-viewers card lyt_6 appears here after HIDE_ANALYTICS_PROFILEV was stored as
        // false above.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lyt_6).visibility)
        assertEquals("1", text(R.id.txt_profile_viewers_count))

        activity.findViewById<View>(R.id.lyt_lost_followers).performClick()
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        val sheet = TestSupport.waitFor("the user-list sheet") { home().childFragmentManager.findFragmentByTag("userList") as UserListBottomSheet? }
        // The user with id 1006 is eve.fox, the follower removed between the two syncs.
        assertTrue(texts(sheet.requireView()).contains("eve.fox"))
        // Not followed: the row offers to follow.
        assertEquals(View.VISIBLE, sheet.requireView().findViewById<View>(ViewIds.btn_follow).visibility)

        // The sheet is closed, then another follower leaves: no sheet opens by itself.
        sheet.dismiss()
        // Follower 1005 is dropped as well and the follower sync runs again. The dismissed sheet
        // must stay closed even though the lost-follower data changed.
        network.writeText(network.readText().replace("\"followers\": [1002, 1003, 1004, 1005]", "\"followers\": [1002, 1003, 1004]"))
        InstalibSDK.repository.getUserFollowersAndFollowingsBatch(1001)
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(null, home().childFragmentManager.findFragmentByTag("userList"))
    }

    @Test
    fun helloLinePhotoAndAQuickRefreshWhenTheFollowerCountGrew() {
        // 3 is stored against the five followers, 1002 to 1006, that the unedited network file
        // lists, so the count has grown.
        AppServices.appStorage.storeInt("LastFetchedFollowerCountKey", 3)
        startMain()
        TestSupport.waitUntil { text(R.id.tv_main_tool_username) == app.getString(R.string.dashboard_txt_hello) + " Demo Account" }
        // Glide keeps its view target in this tag, so a non-null value shows that an image request
        // was attached to the photo view.
        assertNotNull(activity.findViewById<View>(R.id.profile_photo).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag))
        // 3 followers at the last fetch, 5 now: the quick refresh is queued and the new count kept.
        val work = WorkManager.getInstance(app).getWorkInfosByTag(QuickFollowerRefreshWorkManager::class.java.name).get().single()
        assertTrue(work.tags.contains("MainDataWorkers"))
        assertEquals(5, AppServices.appStorage.getInt("LastFetchedFollowerCountKey", -1))
    }

    /** Two syncs where, besides the lost follower, a following in blockedBy (1011) leaves and a follower (1005) closes. */
    private fun syncWithABlockerAndAClosedAccount() {
        // Only the followings array ends in "1007, 1008]", so 1011 is followed during the first
        // sync. The ", 1011]" pair removes it before the second sync, and the other pair marks
        // 1005 as closed.
        network.writeText(network.readText().replace("1007, 1008]", "1007, 1008, 1011]"))
        syncTwiceLosingAFollower(", 1011]" to "]", "\"id\": 1005," to "\"id\": 1005, \"closed\": true,")
    }

    @Test
    fun eachCountOpensItsSheetListingTheSyncedUsers() {
        syncWithABlockerAndAClosedAccount()
        startMain()
        // 1005 was marked closed between the syncs, and its user is dan.eyre.
        assertEquals(listOf("dan.eyre"), sheetUsers(R.id.lyt_closed_followers))
        assertEquals(listOf("finn.gray", "gia.hart"), sheetUsers(R.id.lyt_not_followings_users))
        assertEquals(listOf("cara.diaz"), sheetUsers(R.id.lyt_3))
        assertEquals(listOf("ada.lane", "ben.cole"), sheetUsers(R.id.lyt_5))
    }

    @Test
    fun blockersAndProfileViewersAskFreeUsersToBuyAndOpenForPremiumMarkingViewersSeen() {
        syncWithABlockerAndAClosedAccount()
        AppServices.appStorage.storeBoolean("HIDE_ANALYTICS_PROFILEV", false)
        startMain()
        // For a free user, both cards show the purchase dialog tagged "show" and never the
        // user-list sheet.
        for (card in listOf(R.id.lyt_blockme_followers, R.id.lyt_6)) {
            activity.findViewById<View>(card).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = home().childFragmentManager.findFragmentByTag("show") as ProductPurchaseDialog
            assertEquals(null, home().childFragmentManager.findFragmentByTag("userList"))
            dialog.dismiss()
            shadowOf(Looper.getMainLooper()).idle()
        }

        // Premium is switched on without rebuilding the activity, so the cards read the flag at
        // click time.
        AppServices.appStorage.storeBoolean("IS_USER_PREMIUM", true)
        assertEquals(listOf(false), InstalibSDK.repository.getStalkerCandidates().map { it.stalkerCandidateEntityModel.isSeen })
        assertEquals(listOf("hal.ives"), sheetUsers(R.id.lyt_6))
        // The viewer is marked seen some time after the sheet opens, so the test polls instead of
        // asserting at once.
        TestSupport.waitUntil { InstalibSDK.repository.getStalkerCandidates().map { it.stalkerCandidateEntityModel.isSeen } == listOf(true) }
        // The blockers sheet lists the following that left between the two syncs.
        assertEquals(listOf("jon.kemp"), sheetUsers(R.id.lyt_blockme_followers))
    }

    @Test
    fun promoCardFirstRunInfoSyncOverlayAndTheRefreshAfterAnUnfollow() {
        AppServices.appStorage.storeObject("CustomAdModel", CustomAdModel(true, "Andere App", "Our other app", "https://example.invalid/app"))
        AppServices.appStorage.storeBoolean("isFirstOpenApp", false)
        startMain()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.custom_ad).visibility)
        assertEquals("Our other app", text(R.id.txt_custom_ad))
        // The first-run flag starts false and becomes true once the info message has been shown.
        TestSupport.waitUntil { AppServices.appStorage.getBoolean("isFirstOpenApp", false) }
        assertTrue(texts(activity.window.decorView).contains(app.getString(R.string.dashboard_info_message)))

        // taskStatus is a static value shared across activities. True shows the loading overlay,
        // and false hides it once the looper has run.
        BaseActivity.taskStatus.value = true
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lyt_data_loading).visibility)
        syncTwiceLosingAFollower()
        BaseActivity.taskStatus.value = false
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lyt_data_loading).visibility)
        assertEquals("1", text(R.id.txt_lost_followers_count))

        // 1008 is removed from the followings before the unfollow event is posted, so the refresh
        // it triggers counts 1002, 1003 and 1007, which gives 3.
        network.writeText(network.readText().replace("\"followings\": [1002, 1003, 1007, 1008]", "\"followings\": [1002, 1003, 1007]"))
        EventBus.post("UnfollowUsersEvent", Event(false, UnfollowUsersEvent(listOf(1008L))))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("3", text(R.id.txt_followings_count))
    }

    @Test
    fun stripsOpenThePostTheEngagedUserAndTheStories() {
        syncTwiceLosingAFollower()
        startMain()

        // recycler() lays the strip out first, so that getChildAt(0) has a view to tap.
        recycler(R.id.recyclerview_most_popular_posts).getChildAt(0).performClick()
        val post = shadowOf(activity).nextStartedActivity
        assertEquals(PostViewActivity::class.java.name, post.component!!.className)
        assertEquals("DEMO1", post.getStringExtra("postShortcode"))

        recycler(R.id.recyclerview_story_users).getChildAt(0).performClick()
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        val story = shadowOf(activity).nextStartedActivity
        assertEquals(StoryViewActivity::class.java.name, story.component!!.className)
        assertEquals(1002L, story.getLongExtra("userId", 0L))

        recycler(R.id.recyclerview_most_engagaed_people).getChildAt(0).performClick()
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        // The engaged-user strip navigates within the app rather than starting an activity.
        assertEquals(R.id.userProfileFragment2, homeNav().currentDestination!!.id)
    }

    @Test
    fun quickMenuGoesToTheListForPremiumAndThroughThePurchaseDialogForFreeUsers() {
        syncTwiceLosingAFollower()
        startMain()
        clickText(activity.window.decorView, app.getString(R.string.followers_title_most_liked))
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = home().childFragmentManager.findFragmentByTag("show") as ProductPurchaseDialog
        // For a free user, the tap shows the dialog and the nav controller stays on home.
        assertEquals(R.id.homeFragment, homeNav().currentDestination!!.id)
        // The dialog's second button continues on to the list, as the next destination check
        // shows.
        dialog.requireView().findViewById<View>(ViewIds.lyt_button_2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.engagementUserListFragment, homeNav().currentDestination!!.id)

        // Once premium, the menu goes straight to the list. Popping first returns to home so the
        // next entry can be tapped.
        AppServices.appStorage.storeBoolean("IS_USER_PREMIUM", true)
        homeNav().popBackStack()
        shadowOf(Looper.getMainLooper()).idle()
        clickText(activity.window.decorView, app.getString(R.string.followers_title_most_commented))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.engagementUserListFragment, homeNav().currentDestination!!.id)
    }

    @Test
    fun insightsDrawTheStatsHistoryWithDatesOnTheXAxis() {
        val now = System.currentTimeMillis()
        // Two rows a day apart, with 5 and then 7 followers. Likes are ten times that (50, 70),
        // gained is followers − 4 (1, 3), and lost is 1 each time. Each chart must show these
        // values in date order.
        listOf(now - day to 5, now to 7).forEach { (time, followers) ->
            InstalibSDK.repository.insertUserStats(UserStatsModel().also {
                it.userId = 1001L
                it.logDate = Date(time)
                // dateId is the row's day written as a yyyyMMdd number.
                it.dateId = SimpleDateFormat("yyyyMMdd").format(Date(time)).toLong()
                it.followers = followers
                it.totalLikes = followers * 10
                it.gainedFollowers = followers - 4
                it.lostFollowers = 1
            })
        }
        startMain()
        activity.findViewById<View>(R.id.lyt_insights).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.graphicsFragment, homeNav().currentDestination!!.id)

        fun points(chart: Int) = activity.findViewById<LineChart>(chart).data.dataSets.single().let { set ->
            (0 until set.entryCount).map { set.getEntryForIndex(it).y }
        }
        assertEquals(listOf(5f, 7f), points(ViewIds.chart))
        assertEquals(listOf(50f, 70f), points(ViewIds.chart_like))
        assertEquals(listOf(1f, 3f), points(ViewIds.chart_new_followers))
        assertEquals(listOf(1f, 1f), points(ViewIds.chart_lost_followers))
        val chart = activity.findViewById<LineChart>(ViewIds.chart)
        val firstX = chart.data.dataSets.single().getEntryForIndex(0).x
        // Each entry's x value holds the row's time in epoch milliseconds. So the axis label must
        // match formatting that time as dd.MMM, and the first entry must fall on the earlier row's
        // day.
        assertEquals(SimpleDateFormat("dd.MMM").format(Date(firstX.toLong())), chart.xAxis.valueFormatter.getFormattedValue(firstX))
        assertEquals(SimpleDateFormat("dd.MMM").format(Date(now - day)), chart.xAxis.valueFormatter.getFormattedValue(firstX))
    }

    @Test
    fun buttonsOpenSearchSettingsAndDownloads() {
        startMain()
        activity.findViewById<View>(R.id.img_search_user).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.searchFragment2, homeNav().currentDestination!!.id)
        homeNav().popBackStack()
        shadowOf(Looper.getMainLooper()).idle()

        activity.findViewById<View>(R.id.btn_settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.img_download).performClick()
        assertEquals(DownloadedFilesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun sheetsLeaveNoObserverOnTheActivityAndOutliveARecreation() {
        syncTwiceLosingAFollower()
        // The controller is kept so the same activity can be recreated later in the test.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        val observers = (activity.lifecycle as LifecycleRegistry).observerCount
        // A sheet is built by hand for user 1006, to show that showing and dismissing it leaves
        // the activity's observer count as it was.
        val eve = EngagedUserWithMetadataModel(InstaUserMetadataModel().also { it.userId = 1006L; it.userName = "eve.fox" }, EngagedUserModel())
        val shown = UserListBottomSheet.create(listOf(eve), homeNav(), activity.getViewModel())
        shown.show(home().childFragmentManager, "userList")
        TestSupport.waitUntil { texts(shown.requireView()).contains("eve.fox") }
        shown.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(observers, (activity.lifecycle as LifecycleRegistry).observerCount)

        // Recreated: the lost followers' sheet lists them still; the accounts sheet, its listeners gone, closes.
        activity.findViewById<View>(R.id.lyt_lost_followers).performClick()
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        TestSupport.waitFor("the user-list sheet") { home().childFragmentManager.findFragmentByTag("userList") as UserListBottomSheet? }
        // The profile photo opens the account sheet tagged "userChange". That sheet must not
        // survive the recreation.
        activity.findViewById<View>(R.id.lyt_profile_photo).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(home().childFragmentManager.findFragmentByTag("userChange"))
        activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = TestSupport.waitFor("the user-list sheet") { home().childFragmentManager.findFragmentByTag("userList") as UserListBottomSheet? }
        TestSupport.waitUntil { texts(sheet.requireView()).contains("eve.fox") }
        assertEquals(null, home().childFragmentManager.findFragmentByTag("userChange"))
    }

    // ---- helpers ----

    private fun startMain() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * first() throws if the nav host holds no HomeFragment.
     */
    private fun home(): Fragment =
        (activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment).childFragmentManager.fragments
            .first { it is HomeFragment }

    private fun homeNav() = (activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment).navController

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The width is exactly 1080 and the height at most 1920, so the strip's first children get
     * laid out. assertNotNull fails early if the strip is empty.
     */
    private fun recycler(id: Int): RecyclerView = activity.findViewById<RecyclerView>(id).also {
        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        it.layout(0, 0, 1080, it.measuredHeight)
        assertNotNull(it.getChildAt(0))
    }

    /** Taps a count's card and answers the sample users its sheet lists, closing the sheet. */
    private fun sheetUsers(card: Int): List<String> {
        activity.findViewById<View>(card).performClick()
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        val sheet = TestSupport.waitFor("the user-list sheet") { home().childFragmentManager.findFragmentByTag("userList") as UserListBottomSheet? }
        // Only texts shaped like two lower-case words joined by a dot are kept, which is how the
        // sample user names look. Other labels in the sheet are dropped.
        val users = texts(sheet.requireView()).filter { it.matches(Regex("[a-z]+\\.[a-z]+")) }
        // The sheet is dismissed and the looper idled, so the next tag lookup cannot find this
        // sheet again.
        sheet.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        return users
    }
}
