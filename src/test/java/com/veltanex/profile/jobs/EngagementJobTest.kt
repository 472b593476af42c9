/*
 * Tests the engagement tab of the main activity under Robolectric, against a file-backed fake
 * network whose path comes from the instalib.network system property. setUp signs in and runs the
 * follower and media batch syncs directly, so every list is built from that data. Each test then
 * calls start() to build the activity and switch the bottom navigation to the engagement tab.
 * openList taps a menu entry by its title and waits for either the list or its empty state. Rows
 * are told apart by their username text, and effects on the network are checked by reading the
 * followings array back out of the same file.
 */
package com.veltanex.profile.jobs

import android.app.Application
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.TestSupport
import com.veltanex.profile.TestSupport.idle
import com.veltanex.profile.TestSupport.waitUntil
import com.veltanex.profile.ViewIds
import com.veltanex.profile.view.activities.MainActivity
import com.veltanex.profile.view.fragments.UserProfileFragment
import com.yazilimekibi.instalib.IRepository
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.models.UnfollowResponseModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EngagementJobTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read by networkFollowings() to see what a follow or unfollow did on the network side.
     */
    private lateinit var network: File
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        TestSupport.initWorkManagerWithoutWork(context)
        // as Splash leaves them before Main opens
        AppServices.appStorage.storeBoolean("LanguageChange", false)
        AppServices.appStorage.storeBoolean("isFirstOpenApp", true)
        TestSupport.signIn(context)
        // The !! makes setUp fail at once if the test run does not set the instalib.network
        // property.
        network = File(System.getProperty("instalib.network")!!)
        // the sync the worker chain runs: followers, then media
        InstalibSDK.repository.getUserFollowersAndFollowingsBatch(null)
        InstalibSDK.repository.getUserMediaDataBatch(null)
    }

    /**
     * Premium is the default, so only a test that passes false reaches the purchase dialog. The
     * flag is stored before the activity is built. idle() lets the tab switch and its fragment
     * settle before any view lookup.
     */
    private fun start(premium: Boolean = true) {
        AppServices.appStorage.storeBoolean("IS_USER_PREMIUM", premium)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_engagement
        idle()
    }

    private fun views(root: View = activity.window.decorView): List<View> = TestSupport.views(root)

    private fun clickText(text: String) {
        // lay the menu out whole, so rows below the screen exist too
        views().filterIsInstance<RecyclerView>().forEach {
            // The 20000-pixel height is the limit of this trick: rows of a menu taller than that
            // would still have no views, and clickText could not find them by text.
            it.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, 1000, 20000)
        }
        TestSupport.clickText(activity.window.decorView, text)
    }

    /**
     * The wait accepts either outcome, because a list with no users shows lyt_no_user instead of
     * the recycler. Tests that expect rows must wait on rows() again afterwards.
     */
    private fun openList(title: Int) {
        clickText(activity.getString(title))
        waitUntil { views().any { it.id == R.id.userListRecyclerView || it.id == ViewIds.lyt_no_user } }
    }

    private fun rows(): List<View> = TestSupport.rows(activity.window.decorView, R.id.userListRecyclerView)

    private fun names() = rows().map { it.findViewById<TextView>(ViewIds.txt_username).text.toString() }

    /**
     * first() throws NoSuchElementException when no row has that username, so callers wait on
     * rows() before they look a row up.
     */
    private fun row(name: String) = rows().first { it.findViewById<TextView>(ViewIds.txt_username).text.toString() == name }

    /**
     * Captures the body of the first "followings" array in the file. For example, [1002, 1003,
     * 1007] gives "1002, 1003, 1007", and the callers run plain substring checks on that text. The
     * !! throws if the file has no such array.
     */
    private fun networkFollowings(): String = Regex("\"followings\"\\s*:\\s*\\[([^]]*)]").find(network.readText())!!.groupValues[1]

    @Test
    fun listOpensRankedRowsWithTheirCounts() {
        start()
        openList(R.string.followers_title_most_liked)

        // The four engaged users all come from the syncs in setUp, and row 0 is the top-ranked
        // one.
        waitUntil { rows().size == 4 }
        // ada.lane likes all three posts and commented one
        val first = rows()[0]
        assertEquals("ada.lane", first.findViewById<TextView>(ViewIds.txt_username).text.toString())
        assertEquals("3", first.findViewById<TextView>(ViewIds.txt_like_count).text.toString())
        assertEquals("1", first.findViewById<TextView>(ViewIds.txt_comment_count).text.toString())
    }

    @Test
    fun freeUserMeetsThePremiumDialogAndNoList() {
        // Without premium, the tap only brings up the purchase dialog, so the list recycler is
        // never created.
        start(premium = false)
        clickText(activity.getString(R.string.followers_title_most_liked))

        assertFalse(views().any { it.id == R.id.userListRecyclerView })
        // The dialog is searched for up to two child-manager levels below the activity's
        // fragments, and it is matched by simple class name.
        assertTrue(activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments + it.childFragmentManager.fragments.flatMap { f -> f.childFragmentManager.fragments } }
            .any { it.javaClass.simpleName == "ProductPurchaseDialog" })
    }

    @Test
    fun listsHideCountsWhereAskedAndShowAnEmptyState() {
        // the liked-feed sync of the chain: the account liked two posts of ada.lane, one of finn.gray
        InstalibSDK.repository.getLikedFeedsBash(null)
        start()
        openList(R.string.followers_title_most_liked_users)
        waitUntil { names() == listOf("ada.lane", "finn.gray") }
        // This list hides the like and comment counts, unlike the most-liked list in the first
        // test.
        assertEquals(View.GONE, rows()[0].findViewById<View>(ViewIds.lyt_like_comment_count).visibility)

        // Going back returns to the menu, so the next entry can be tapped.
        activity.onBackPressed()
        idle()
        openList(R.string.followers_title_like_delete)
        // No user fits the like-delete list with this data, so only the empty-state layout
        // appears.
        assertTrue(views().any { it.id == ViewIds.lyt_no_user })
    }

    @Test
    fun rowTapOpensTheProfileOrTheNetworksApp() {
        start()
        openList(R.string.followers_title_most_liked)
        waitUntil { rows().size == 4 }

        // cara.diaz is private and not followed: the network's own app
        row("cara.diaz").performClick()
        assertEquals("http://instagram.com/_u/cara.diaz", shadowOf(activity).nextStartedActivity.data.toString())

        // ada.lane is followed: the in-app profile
        row("ada.lane").performClick()
        // The bookmark image only exists once the profile screen is shown, so it serves as the
        // signal to wait on.
        waitUntil { views().any { it.id == ViewIds.img_bookmark } }
        assertTrue(activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.any { it is UserProfileFragment && it.isVisible })
    }

    @Test
    fun filterMatchesUserNameOrFullNameIgnoringCase() {
        start()
        openList(R.string.followers_title_most_liked)
        waitUntil { rows().size == 4 }
        val search = views().first { it.id == ViewIds.txt_location_search } as EditText

        // "a l" is only in the full name "Ada Lane"
        search.setText("A L")
        waitUntil { names() == listOf("ada.lane") }
        // An upper-case query still matches a lower-case username, since matching ignores case.
        search.setText("COLE")
        waitUntil { names() == listOf("ben.cole") }
        search.setText("zzz")
        waitUntil { names().isEmpty() }
        // An empty query removes the filter and brings back all four rows.
        search.setText("")
        waitUntil { names().size == 4 }
    }

    @Test
    fun followFromARowFollowsOnTheNetworkAndLocally() {
        start()
        openList(R.string.followers_title_most_liked)
        waitUntil { rows().size == 4 }
        // The follow button is shown only for a user the account does not yet follow.
        assertEquals(View.VISIBLE, row("dan.eyre").findViewById<Button>(ViewIds.btn_follow).visibility)

        row("dan.eyre").findViewById<Button>(ViewIds.btn_follow).performClick()

        // Success shows first as the row switching to its unfollow button. It is then confirmed
        // both in the network file and in the repository's stored flag for user 1005.
        waitUntil { row("dan.eyre").findViewById<Button>(ViewIds.btn_unfollow).visibility == View.VISIBLE }
        assertTrue(networkFollowings().contains("1005"))
        assertTrue(InstalibSDK.repository.getEngagedUser(1005L)!!.isYouFollowing)
    }

    @Test
    fun batchUnfollowUnfollowsTheSelectionOnTheNetwork() {
        start()
        var posted = false
        // The observer is bound to the activity and sets posted when the batch posts its event,
        // which is what the first waitUntil below waits for.
        event.bus.core.EventBus.observe("UnfollowUsersEvent", activity) { posted = true }
        selectAdaAndBenForBatchUnfollow()
        // dan.eyre is not followed: selected, but nothing to unfollow
        row("dan.eyre").performClick()
        views().first { it.id == ViewIds.btn_batch_unfollow }.performClick()

        waitUntil { posted }
        waitUntil { activity.findViewById<View>(ViewIds.lyt_progress).visibility == View.GONE }
        // Max and progress are both 3: the two checked, followed users plus the unfollowed one,
        // which still counts as processed.
        assertEquals(3, activity.findViewById<ProgressBar>(ViewIds.progressBar1).max)
        assertEquals(3, activity.findViewById<ProgressBar>(ViewIds.progressBar1).progress)
        assertFalse(networkFollowings().contains("1002"))
        assertFalse(networkFollowings().contains("1003"))
        assertFalse(InstalibSDK.repository.getEngagedUser(1002L)!!.isYouFollowing)
        // Once the batch is done, every selection checkbox is cleared.
        assertTrue(rows().none { it.findViewById<CheckBox>(ViewIds.chk_selection).isChecked })
    }

    /** Opens the most-liked list in batch-unfollow mode with ada.lane and ben.cole checked. */
    private fun selectAdaAndBenForBatchUnfollow() {
        openList(R.string.followers_title_most_liked)
        waitUntil { rows().size == 4 }
        // This tap switches the list into selection mode. idle() lets the checkboxes appear before
        // they are set.
        views().first { it.id == ViewIds.batch_unfollow }.performClick()
        idle()
        row("ada.lane").findViewById<CheckBox>(ViewIds.chk_selection).isChecked = true
        row("ben.cole").findViewById<CheckBox>(ViewIds.chk_selection).isChecked = true
    }

    @Test
    fun batchUnfollowEndsWhenARowIsUncheckedWhileItRuns() {
        // the batch's first unfollow waits until the test has unchecked a row
        val repository = InstalibSDK.repository
        // started tells the test that the batch has reached its first unfollow. unchecked holds
        // that call back until the test has unchecked a row.
        val started = Semaphore(0)
        val unchecked = CountDownLatch(1)
        // The static repository is replaced by reflection with a delegate that overrides only
        // unfollowUserSync. Every other call goes through to the original repository.
        InstalibSDK::class.java.getDeclaredField("repository").apply { isAccessible = true }.set(null, object : IRepository by repository {
            override fun unfollowUserSync(userId: Long?): UnfollowResponseModel {
                started.release()
                // The wait is limited to 30 seconds, after which the real unfollow runs anyway, so
                // a stalled test still finishes.
                unchecked.await(30, TimeUnit.SECONDS)
                return repository.unfollowUserSync(userId)
            }
        })
        start()
        selectAdaAndBenForBatchUnfollow()
        views().first { it.id == ViewIds.btn_batch_unfollow }.performClick()

        // Fails if the batch has not reached its first unfollow within 30 seconds.
        assertTrue(started.tryAcquire(30, TimeUnit.SECONDS))
        row("ben.cole").findViewById<CheckBox>(ViewIds.chk_selection).isChecked = false
        unchecked.countDown()
        waitUntil { activity.findViewById<View>(ViewIds.lyt_progress).visibility == View.GONE }
        // The unfollow that was already in flight still reaches the network, even though the batch
        // ends afterwards.
        assertFalse(networkFollowings().contains("1002"))
    }

    @Test
    fun bookmarkFormsTheFavouritesAndItsRemovalIsStored() {
        start()
        openList(R.string.followers_title_most_liked)
        waitUntil { rows().size == 4 }

        row("ben.cole").findViewById<ImageView>(ViewIds.btn_bookmark).performClick()
        // The drawable's source resource is the only state the test can read: ic_bookmark means
        // the user is bookmarked, and ic_bookmark_border means they are not.
        waitUntil { shadowOf(row("ben.cole").findViewById<ImageView>(ViewIds.btn_bookmark).drawable).createdFromResId == R.drawable.ic_bookmark }
        activity.onBackPressed()
        idle()
        openList(R.string.followers_title_favorites)
        // The favourites list holds exactly the bookmarked users, which here is a single one.
        waitUntil { names() == listOf("ben.cole") }
        // a new adapter starts from the stored bookmarks
        assertEquals(R.drawable.ic_bookmark, shadowOf(row("ben.cole").findViewById<ImageView>(ViewIds.btn_bookmark).drawable).createdFromResId)

        row("ben.cole").findViewById<ImageView>(ViewIds.btn_bookmark).performClick()
        waitUntil { shadowOf(row("ben.cole").findViewById<ImageView>(ViewIds.btn_bookmark).drawable).createdFromResId == R.drawable.ic_bookmark_border }
        activity.onBackPressed()
        idle()
        openList(R.string.followers_title_most_liked)
        waitUntil { rows().size == 4 }
        // Reopening the most-liked list builds a new adapter, so this shows that the removal was
        // stored and is not just held by the view.
        assertEquals(R.drawable.ic_bookmark_border, shadowOf(row("ben.cole").findViewById<ImageView>(ViewIds.btn_bookmark).drawable).createdFromResId)
    }

    @Test
    fun aListLeftLeavesNothingObservingOnTheActivityAndOpensNoMore() {
        start()
        // The count is taken after start but before the list opens, so any observer the list adds
        // to the activity must be gone once the list is left.
        val observers = (activity.lifecycle as LifecycleRegistry).observerCount
        openList(R.string.followers_title_most_liked)
        waitUntil { rows().size == 4 }
        activity.onBackPressed()
        idle()
        assertEquals(observers, (activity.lifecycle as LifecycleRegistry).observerCount)
        // a later change to the list's users opens it no more
        InstalibSDK.repository.updateEngagedUser(InstalibSDK.repository.getEngagedUser(1002L)!!.also { it.isYouFollowing = false })
        idle()
        assertFalse(views().any { it.id == R.id.userListRecyclerView })
    }
}
