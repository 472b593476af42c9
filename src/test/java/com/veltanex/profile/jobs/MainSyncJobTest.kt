/*
 * Robolectric tests that drive MainActivity and the app's WorkManager workers from start to end.
 * They cover tab navigation with the interstitial gate, the sync chain's scheduling windows and
 * results, and the notification check's hour, gap and background rules. They also cover the rating
 * and update dialogs, the quick follower refresh, the archived story viewers and cleanup after a
 * failed sync. setUp installs a fresh WorkManager, signs in and finds the network file. Each test
 * then changes stored values, the local time zone or that file, launches Main or enqueues work,
 * and blocks in waitUntil until the work is done. State shared within a test includes
 * AppServices.appStorage, the network file and seenTitles.
 */
package com.veltanex.profile.jobs

import android.app.Application
import android.app.Notification
import android.content.DialogInterface
import android.widget.RatingBar
import androidx.work.Data
import com.google.firebase.firestore.FirebaseFirestore
import com.veltanex.profile.view.activities.BaseActivity
import com.veltanex.profile.workmanager.QuickFollowerRefreshWorkManager
import com.veltanex.profile.workmanager.RefreshArchivedStoryViewersWorkManager
import org.json.JSONObject
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.TestSupport
import com.veltanex.profile.TestSupport.views
import com.veltanex.profile.TestSupport.waitUntil
import com.veltanex.profile.view.activities.MainActivity
import com.veltanex.profile.view.fragments.EngagementFragment
import com.veltanex.profile.view.fragments.HomeFragment
import com.veltanex.profile.view.fragments.MediaFragment
import com.veltanex.profile.view.fragments.StoriesFragment
import com.veltanex.profile.workmanager.CheckUserNotificationsWorkManager
import com.veltanex.profile.workmanager.RefreshMediaWorkManager
import com.veltanex.profile.workmanager.RefreshStoriesWorkManager
import com.veltanex.profile.workmanager.RefreshLikedFeedsWorkManager
import com.veltanex.profile.workmanager.RefreshTaggedFeedsWorkManager
import com.veltanex.profile.workmanager.RefreshUserFriendshipWorkManager
import com.veltanex.profile.workmanager.RefreshUserStatsWorkManager
import com.yazilimekibi.instalib.InstalibSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainSyncJobTest {
    /**
     * One minute in milliseconds, used to place stored timestamps a set number of minutes before
     * now; for example, 179 * minute falls just inside a 180-minute window.
     */
    private val minute = 60_000L
    private lateinit var app: Application
    /**
     * The file named by the instalib.network system property; the tests rewrite its text to change
     * what later syncs fetch.
     */
    private lateinit var network: File

    @Before
    fun setUp() {
        // This must come before initWorkManager, which builds its WorkManagerImpl on this
        // Application.
        app = ApplicationProvider.getApplicationContext()
        // This runs before Main launches or any work is enqueued, so WorkManager.getInstance
        // already returns this test's delegate.
        initWorkManager()
        TestSupport.signIn(app)
        // The !! throws if the property is unset, so every test fails in setUp.
        network = File(System.getProperty("instalib.network")!!)
        // A first resume with no stored language choice restarts Main once; the first-run info waits a second.
        AppServices.appStorage.storeBoolean("LanguageChange", false)
        AppServices.appStorage.storeBoolean("isFirstOpenApp", true)
    }

    @Test
    fun mainSwitchesTabsKeepingEachBackStackAndShowsAnInterstitialOnTheFirstAndFifthTabChange() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bottomNav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        // Each entry is the running total of loading dialogs shown so far, not the number shown by
        // that one change.
        val adsAfterChange = ArrayList<Int>()
        // Sets the tab and idles the looper so navigation happens, then records the dialog count.
        // It then advances the main looper ten seconds so delayed posts run before the next
        // change, and returns the fragment now primary in the host's child manager.
        fun select(tab: Int): Fragment? {
            bottomNav.selectedItemId = tab
            shadowOf(Looper.getMainLooper()).idle()
            adsAfterChange.add(adLoadingDialogs())
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
            val host = activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment
            return host.childFragmentManager.primaryNavigationFragment
        }

        assertTrue(currentTab(activity) is HomeFragment)
        // This controller is captured once, so a tab that keeps its back stack must still show
        // graphicsFragment after the other tabs have been visited.
        val home = (activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment).navController
        home.navigate(R.id.action_homeFragment_to_graphicsFragment)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(select(R.id.nav_engagement) is EngagementFragment)
        assertTrue(select(R.id.nav_media) is MediaFragment)
        assertTrue(select(R.id.nav_story) is StoriesFragment)
        select(R.id.nav_main)
        assertEquals(R.id.graphicsFragment, home.currentDestination!!.id)
        // Back pops within the Main tab only, returning to its start destination.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(R.id.homeFragment, home.currentDestination!!.id)
        // Second round: these tabs are no longer opening for the first time. Because the counts
        // are totals, a rise marks the select that showed a dialog: here the 1st, 3rd and 7th.
        select(R.id.nav_engagement)
        select(R.id.nav_media)
        select(R.id.nav_story)
        // An interstitial's loading dialog comes on every 4th pass through the gate from the 1st; a
        // tab's first opening passes it too, so the 5th pass is the 3rd tab change.
        assertEquals(listOf(1, 1, 2, 2, 2, 2, 3), adsAfterChange)
    }

    @Test
    fun theSyncChainRunsEveryWorkerThroughTheNetworkAndEndsWithTheStatsAndTheHomeCounts() {
        // The chain's constraints must already hold when Main enqueues it, or the workers would
        // wait.
        allowConstrainedWork()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each running flag must be cleared and every AllWorkers work finished before the asserts
        // run.
        val keys = listOf("Followers", "Media", "Story", "Stats", "LikedFeeds", "TaggedFeeds").map { "RunningTaskFor$it" }
        waitUntil { keys.all { AppServices.appStorage.getString(it, null) == null } && allWorkFinished("AllWorkers") }

        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("AllWorkers").get().all { it.state == WorkInfo.State.SUCCEEDED })
        // These timestamps, keyed by user 1001, are written only after a run; the scheduling test
        // presets the same keys.
        assertNotNull(AppServices.appStorage.getLong("1001_LastSuccessFollowerTask", null))
        assertNotNull(AppServices.appStorage.getLong("RunningTaskForStory_1001_lastLoadTime", null))
        // single() also proves that one run stores exactly one stats row; dateId is today's
        // yyyyMMdd read as a Long.
        val stats = InstalibSDK.repository.getUserStats().now()!!.single()
        assertEquals(5, stats.followers)
        assertEquals(7, stats.totalLikes)
        assertEquals(SimpleDateFormat("yyyyMMdd").format(Date()).toLong(), stats.dateId)
        // Liked and tagged feeds were fetched on the first run.
        assertEquals(listOf(1003L), InstalibSDK.repository.getTagYouUsers().now()!!.map { it.userMetadataModel.userId })
        assertEquals(listOf(1002L, 1007L), InstalibSDK.repository.getYouMostLikedUsers().now()!!.map { it.userMetadataModel.userId })

        // Lets the Main views bound to the repository pick up the synced counts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("7", activity.findViewById<TextView>(R.id.txt_total_like).text.toString())
        assertEquals("3", activity.findViewById<TextView>(R.id.txt_followers_you_not_follow_count).text.toString())
    }

    @Test
    fun startsScheduleEachPeriodicWorkOnceAndTheChainWaits180MinutesAndTheStoryWorker20() {
        // Captured once, so every stored timestamp is measured from the same instant, stored as a
        // string of milliseconds.
        val now = System.currentTimeMillis()
        // The follower task ran 179 minutes ago, inside 180, and the story task 19 minutes ago,
        // inside 20, so this launch schedules no MainDataWorkers work.
        AppServices.appStorage.storeString("1001_LastSuccessFollowerTask", (now - 179 * minute).toString())
        AppServices.appStorage.storeString("RunningTaskForStory_1001_lastLoadTime", (now - 19 * minute).toString())
        launchMain()
        assertEquals(0, workByTag("MainDataWorkers").size)

        // At 21 minutes only the story window has passed. The unique OnlyStoryWorker work is
        // enqueued, tagged with the worker's class name as WorkManager adds it, and the other
        // workers are not.
        AppServices.appStorage.storeString("RunningTaskForStory_1001_lastLoadTime", (now - 21 * minute).toString())
        launchMain()
        val storyOnly = WorkManager.getInstance(app).getWorkInfosForUniqueWork("OnlyStoryWorker").get()
        assertTrue(storyOnly.single().tags.contains(RefreshStoriesWorkManager::class.java.name))
        assertEquals(1, workByTag("MainDataWorkers").size)
        assertEquals(0, workByTag("OtherWorkers").size)

        // At 181 minutes the follower window has passed too, and the three OtherWorkers are
        // enqueued.
        AppServices.appStorage.storeString("1001_LastSuccessFollowerTask", (now - 181 * minute).toString())
        launchMain()
        assertEquals(3, workByTag("OtherWorkers").size)

        val periodic = mapOf(
            MainActivity.friendshipSyncTag to RefreshUserFriendshipWorkManager::class.java,
            MainActivity.mediaSyncTag to RefreshMediaWorkManager::class.java,
            MainActivity.notifCheckTag to CheckUserNotificationsWorkManager::class.java
        )
        // This is polled because enqueueing runs on WorkManager's task thread, not in the launch
        // itself.
        waitUntil { periodic.keys.all { WorkManager.getInstance(app).getWorkInfosForUniqueWork(it).get().isNotEmpty() } }
        periodic.forEach { (name, worker) ->
            val works = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
            // single() shows that three launches left each periodic work enqueued once.
            assertTrue(name, works.single().tags.contains(worker.name))
        }
    }

    @Test
    fun aFollowerLostBetweenTwoBackgroundSyncsPostsOneNotification() {
        atLocalHour(12) {
            // The first friendship sync records the baseline follower list and asks for a
            // TAG_CHECK_NOTIF_DATA check.
            runWork(OneTimeWorkRequest.from(RefreshUserFriendshipWorkManager::class.java))
            waitUntil { allWorkFinished("TAG_CHECK_NOTIF_DATA") }
            removeFollower(1006)
            runWork(OneTimeWorkRequest.from(RefreshUserFriendshipWorkManager::class.java))
            // allWorkFinished is true for an empty list, so the count of two keeps this from
            // passing before the second check is enqueued.
            waitUntil { workByTag("TAG_CHECK_NOTIF_DATA").size == 2 && allWorkFinished("TAG_CHECK_NOTIF_DATA") }
        }
        // Only one title appears: the first check had no earlier list to compare with.
        assertEquals(listOf(app.getString(R.string.notification_stopped_following_you_title)), notificationTitles())
    }

    @Test
    fun theNotificationCheckKeepsToDaytimeTheBackgroundAndItsGaps() {
        // A fetch before and after removing 1006 leaves the repository with 1006 as a lost
        // follower.
        InstalibSDK.repository.getUserFollowersAndFollowingsBatch(1001)
        removeFollower(1006)
        InstalibSDK.repository.getUserFollowersAndFollowingsBatch(1001)
        // A story viewer who does not follow the account is an unseen profile viewer.
        InstalibSDK.repository.getUserStoriesBatch(1001)
        val now = System.currentTimeMillis()
        // Stores when the last alert was posted, the given number of minutes before now.
        fun lastAlert(minutesAgo: Long) = AppServices.appStorage.storeObject("LastStalkerNotificationTime", Date(now - minutesAgo * minute))

        // Even with a 600-minute gap, 3 a.m. local time posts nothing.
        lastAlert(600)
        atLocalHour(3) { checkNotifications() }
        assertEquals(emptyList<String>(), notificationTitles())

        atLocalHour(12) {
            // 119 minutes is under the unfollow alert's gap and 121 is over it; 479 and 481 test
            // the profile viewer's gap in the same way.
            lastAlert(119)
            checkNotifications()
            assertEquals(emptyList<String>(), notificationTitles())
            lastAlert(121)
            checkNotifications()
            assertEquals(listOf(R.string.notification_stopped_following_you_title), newTitles())
            lastAlert(479)
            checkNotifications()
            assertEquals(emptyList<Int>(), newTitles())
            lastAlert(481)
            checkNotifications()
            assertEquals(listOf(R.string.notification_title_new_profile_viewer), newTitles())

            // With everything seen, only the reminder is left. 1439 minutes since the app was last
            // open is under a day, so it is not posted.
            InstalibSDK.repository.updateAllSeen()
            lastAlert(481)
            AppServices.appStorage.storeObject("AppLastOpenTime", Date(now - 1439 * minute))
            checkNotifications()
            assertEquals(emptyList<Int>(), newTitles())
            // Nothing is posted while Main is in the foreground; once it is stopped, the reminder is. Robolectric
            // starts a manifest's provider when it is first asked for, Android at process start.
            app.contentResolver.acquireContentProviderClient("com.veltanex.profile.lifecycle-process")!!.close()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            AppServices.appStorage.storeObject("AppLastOpenTime", Date(now - 1441 * minute))
            checkNotifications()
            assertEquals(emptyList<Int>(), newTitles())
            // Idling one second delivers the process lifecycle's delayed move to the background.
            main.pause().stop()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            checkNotifications()
            assertEquals(listOf(R.string.notification_title_come_on), newTitles())
        }
    }

    @Test
    fun theRateDialogsAnswerIsWrittenToAppFeedbackAndTheUpdatePromptsStopOrGoOn() {
        val prefs = app.getSharedPreferences("rating_dialog", Context.MODE_PRIVATE)
        // Preset so the rate dialog's conditions are met on the next launch.
        prefs.edit().putLong("install_date", System.currentTimeMillis() - 2 * 86_400_000L).putInt("launch_times", 2).commit()
        val rated = launchMain()
        val rating = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // views, from TestSupport, walks the dialog's view tree; the single RatingBar is set to
        // five stars.
        views(rating.window!!.decorView).filterIsInstance<RatingBar>().single().rating = 5f
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The test FirebaseFirestore keeps documents as JSON files under this private root, as
        // collection/id.json.
        val root = FirebaseFirestore::class.java.getDeclaredField("root").apply { isAccessible = true }.get(BaseActivity.firestoreDB) as File
        val feedback = JSONObject(File(root, "app_feedback/1001.json").readText())
        assertEquals(5, feedback.getInt("rate"))
        assertEquals(1001L, feedback.getLong("userId"))
        // A positive answer opens the store page for the package.
        assertEquals("market://details?id=com.veltanex.profile", shadowOf(rated).nextStartedActivity.dataString)

        // Taken before the forced prompt, so it can show that the forced path enqueues no sync.
        val syncWork = workByTag("MainDataWorkers").size
        // Type 1 is the forced prompt: its positive button opens the store and finishes Main, and
        // no sync follows.
        AppServices.appStorage.storeInt("UPDATE_AVAILABLE_TYPE", 1)
        val forced = launchMain()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=com.veltanex.profile", shadowOf(forced).nextStartedActivity.dataString)
        assertTrue(forced.isFinishing)
        assertEquals(syncWork, workByTag("MainDataWorkers").size)

        // Type 2 with version 12 is the optional prompt.
        AppServices.appStorage.storeInt("UPDATE_AVAILABLE_TYPE", 2)
        AppServices.appStorage.storeInt("UPDATE_AVAILABLE_VERSION", 12)
        val optional = launchMain()
        val prompt = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The message is the first TextView in the dialog with any text.
        assertEquals(app.getString(R.string.update_message), views(prompt.window!!.decorView).filterIsInstance<TextView>().first { it.text.isNotEmpty() }.text.toString())
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // "Not now" goes on to the sync.
        assertTrue(!optional.isFinishing)
        assertTrue(workByTag("MainDataWorkers").size > syncWork)

        // The same version is not announced twice.
        AppServices.appStorage.storeInt("UPDATE_AVAILABLE_TYPE", 2)
        launchMain()
        assertTrue(ShadowDialog.getLatestDialog() === prompt)
    }

    @Test
    fun theQuickFollowerRefreshSyncsWhenFollowersGrewAndTheArchivedStoryWorkerStoresItsViewers() {
        // This sets the baseline; after the removal, the next fetch sees 1006 gone.
        InstalibSDK.repository.getUserFollowersAndFollowingsBatch(1001)
        removeFollower(1006)
        fun quickRefresh(grown: Int) = runWork(
            OneTimeWorkRequest.Builder(QuickFollowerRefreshWorkManager::class.java)
                .setInputData(Data.Builder().putInt("userDiffCount", grown).build()).build()
        )
        // With a growth of 0 the worker does not sync, so no lost users exist yet; with 1 it syncs
        // and 1006 is found.
        quickRefresh(0)
        assertEquals(0, InstalibSDK.repository.getLostUsers().now()!!.size)
        quickRefresh(1)
        assertEquals(listOf(1006L), InstalibSDK.repository.getLostUsers().now()!!.map { it.userMetadataModel.userId })
        // In the background it asks for the notification check.
        assertEquals(1, workByTag("TAG_CHECK_NOTIF_DATA").size)

        runWork(
            OneTimeWorkRequest.Builder(RefreshArchivedStoryViewersWorkManager::class.java)
                .setInputData(Data.Builder().putString("storyIds", listOf("7001", "7002").joinToString(",")).build()).build()
        )
        // The ?. is there because userMetadataModel is nullable on story viewers.
        assertEquals(listOf(1002L, 1004L, 1010L), InstalibSDK.repository.getStoryViewers("7001").now()!!.map { it.userMetadataModel?.userId })
    }

    @Test
    fun aFeedOrStatsSyncThatFailsStillClearsItsRunningFlag() {
        val workers = mapOf(
            "LikedFeeds" to RefreshLikedFeedsWorkManager::class.java, "TaggedFeeds" to RefreshTaggedFeedsWorkManager::class.java,
            "Stats" to RefreshUserStatsWorkManager::class.java
        )
        // The network cannot be read, nor the local store that the stats come from.
        network.delete(); network.mkdir()
        File(app.filesDir, "instalib/store.json").apply { delete(); mkdir() }
        workers.forEach { (flag, worker) ->
            AppServices.appStorage.storeString("RunningTaskFor$flag", "running")
            runWork(OneTimeWorkRequest.from(worker))
        }
        // Lists the flags still set; every worker must have cleared its own.
        assertEquals(emptyList<String>(), workers.keys.filter { AppServices.appStorage.getString("RunningTaskFor$it", null) != null })
        // Each worker's work, found by its class-name tag, still ends FAILED.
        assertTrue(workers.values.all { workByTag(it.name).single().state == WorkInfo.State.FAILED })
    }

    // ---- helpers ----

    /**
     * WorkManager on a database that may be read on the main thread, its tasks on one thread of
     * their own (run in place, they deadlock with the coroutine workers finishing on other threads),
     * in this process as the default one (Robolectric names no process, so work would never start).
     */
    private fun initWorkManager() {
        val configuration = Configuration.Builder().setTaskExecutor(Executors.newSingleThreadExecutor())
            .setDefaultProcessName(Application.getProcessName()).build()
        // The constraint trackers are kept across tests; dropped, they read this test's battery and network.
        Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // setDelegate makes WorkManager.getInstance return this instance for the rest of the test.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true))
    }

    /** The interstitial's loading dialogs shown so far. */
    private fun adLoadingDialogs(): Int {
        // Searches the view tree depth first for a TextView with exactly this text.
        fun shows(view: View, text: String): Boolean =
            (view is TextView && view.text.toString() == text) ||
                (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })
        // getShownDialogs keeps dialogs after they close, so the count only grows.
        return ShadowDialog.getShownDialogs().count { shows(it.window!!.decorView, app.getString(R.string.loading)) }
    }

    /**
     * The titles seen at the last newTitles call, used to compute the difference.
     */
    private var seenTitles = listOf<String>()

    /** Titles (as string ids) of the notifications posted since the last call. */
    private fun newTitles(): List<Int> {
        val all = notificationTitles()
        val ids = listOf(
            R.string.notification_title_new_profile_viewer, R.string.notification_blocked_you_title,
            R.string.notification_stopped_following_you_title, R.string.notification_started_following_you_title,
            R.string.notification_title_come_on
        )
        // This is a multiset difference: one copy is removed per seen title. For example, seen [A]
        // and all [A, A] give fresh [A], so a repeated alert still counts.
        val fresh = all.toMutableList()
        seenTitles.forEach { fresh.remove(it) }
        seenTitles = all
        // first throws if a title matches none of these ids, which fails the test.
        return fresh.map { t -> ids.first { app.getString(it) == t } }
    }

    /**
     * The !! fails the test if a posted notification has no title.
     */
    private fun notificationTitles(): List<String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE)!! }

    private fun checkNotifications() = runWork(OneTimeWorkRequest.from(CheckUserNotificationsWorkManager::class.java))

    private fun runWork(request: OneTimeWorkRequest) {
        WorkManager.getInstance(app).enqueue(request)
        // Blocks until the work is SUCCEEDED, FAILED or CANCELLED; a failing worker does not throw
        // here.
        waitUntil { WorkManager.getInstance(app).getWorkInfoById(request.id).get().state.isFinished }
    }

    /**
     * Each call builds a new Main through resume, then idles so its posted work runs.
     */
    private fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun workByTag(tag: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosByTag(tag).get()

    /**
     * This is true when no work has the tag, so callers that need work to exist also check the
     * count.
     */
    private fun allWorkFinished(tag: String) = workByTag(tag).all { it.state.isFinished }

    private fun removeFollower(id: Long) {
        // Replaces only that exact text, so a second call does nothing. Removing 1006 writes
        // "followers": [1002, 1003, 1004, 1005], the list's toString.
        network.writeText(network.readText().replace("\"followers\": [1002, 1003, 1004, 1005, 1006]",
            "\"followers\": " + listOf(1002L, 1003L, 1004L, 1005L, 1006L).filter { it != id }))
    }

    /** Battery not low and a validated network, the chain's constraints. */
    private fun allowConstrainedWork() {
        // WorkManager's battery tracker reads this sticky broadcast: 90 of 100 and charging is not
        // low.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        )
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Attaches internet and validated capabilities to the active network, which the network
        // constraint requires.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun <T> atLocalHour(hour: Int, block: () -> T): T {
        val saved = TimeZone.getDefault()
        // The offset makes the local hour equal hour right now. For example, UTC 20 and hour 12
        // give -8, and UTC 23 and hour 3 give -20, wrapped to +4 to stay within -12..12.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        var offset = hour - utcHour
        if (offset > 12) offset -= 24
        if (offset < -12) offset += 24
        TimeZone.setDefault(SimpleTimeZone(offset * 3_600_000, "local$offset"))
        try {
            return block()
        } finally {
            // The saved zone is restored even when the block throws.
            TimeZone.setDefault(saved)
        }
    }

    private fun currentTab(activity: MainActivity): Fragment? {
        val host = activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment
    }

    /**
     * The value is read under a forever observer and the looper is idled, because a repository
     * LiveData may compute nothing while unobserved. The observer is removed afterwards.
     */
    private fun <T> LiveData<T>.now(): T? {
        val observer = Observer<T> {}
        observeForever(observer)
        shadowOf(Looper.getMainLooper()).idle()
        val result = value
        removeObserver(observer)
        return result
    }
}
