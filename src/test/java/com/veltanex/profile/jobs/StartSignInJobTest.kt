/*
 * Drives the app's start, sign-in, account-switch and logout flows under Robolectric and checks
 * where each flow lands and what it stores. Tests build activities directly, click their views or
 * fire the login WebView's onPageFinished with chosen cookies. They then wait for the next started
 * activity and read the signed-in user from three places: the SDK repository, app storage and
 * BaseActivity.currentUser. setUp points the app at the sample network and WorkManager before any
 * activity is built, and clears the shared current user so one test's sign-in cannot steer the
 * next test's splash routing.
 */
package com.veltanex.profile.jobs

import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.ktx.Firebase
import com.veltanex.profile.App
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.TestSupport
import com.veltanex.profile.view.activities.BaseActivity
import com.veltanex.profile.view.activities.IntroActivity
import com.veltanex.profile.view.activities.LoginActivity
import com.veltanex.profile.view.activities.MainActivity
import com.veltanex.profile.view.activities.SplashActivity
import com.veltanex.profile.view.fragments.AppUserAddBottomSheetDialog
import com.veltanex.profile.view.fragments.LoginDialogFragment
import com.yazilimekibi.instalib.InstalibSDK
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartSignInJobTest {

    /**
     * The application context is typed as App; shadowOf on it yields the intents of activities the
     * app starts.
     */
    private val app: App = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        TestSupport.useSampleNetwork(app)
        TestSupport.initWorkManager(app)
        // currentUser is static on BaseActivity, so it survives from one test to the next unless
        // it is cleared here.
        BaseActivity.currentUser = null
    }

    /** Runs the main looper until the app starts an activity (the app hands work to GlobalScope). */
    private fun nextStarted(): Intent = TestSupport.waitFor("a started activity") { shadowOf(app).nextStartedActivity }

    @Test
    fun startOpensIntroWithoutAccountAndMainWithOne() {
        // With no stored account, splash routes to the intro screen.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(IntroActivity::class.java.name, nextStarted().component?.className)

        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        intro.findViewById<LinearLayout>(R.id.btn_login).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted().component?.className)

        // Clearing currentUser right after signIn makes the second splash find the account in
        // storage rather than in memory, which the userId assertion below then checks.
        val user = TestSupport.signIn(app)
        BaseActivity.currentUser = null
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
        assertEquals(user.userId, BaseActivity.currentUser?.userId)
    }

    @Test
    fun splashFlagsAnUpdateOnlyForANewerRemoteVersion() {
        // Writes the remote version and required flag, starts splash, waits for it to route on,
        // then reads the stored update type, where a missing value reads as 0.
        fun updateType(remote: String, required: Boolean): Int? {
            // Remote Config's stand-in keeps to the application it first met.
            File(Firebase.appContext.filesDir, "remote_config.json").writeText(JSONObject().put("android_update_me_current_version", remote)
                .put("android_update_me_required", required).toString())
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            nextStarted()
            return AppServices.appStorage.getInt("UPDATE_AVAILABLE_TYPE", 0)
        }
        // The app is 1.0.0.
        assertEquals(2, updateType("1.1", false))
        // The first call left 2 in storage, so reading 0 here shows that splash also resets the
        // type when the remote version is not newer, even with the required flag set.
        assertEquals(0, updateType("0.9.10", true))
    }

    /**
     * Puts the cookies in CookieManager for the login URL before calling the client's
     * onPageFinished, so they are already there when the handler runs; no page load happens.
     */
    private fun finishPage(webView: WebView, cookies: List<String>) {
        val url = app.getString(R.string.login_url)
        cookies.forEach { CookieManager.getInstance().setCookie(url, it) }
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
    }

    @Test
    fun signInNeedsBothSessionCookies() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With only ds_user_id set, sign-in must not happen: the WebView stays shown, the welcome
        // layout stays hidden, nothing is started and no default user is stored.
        finishPage(login.findViewById(R.id.webview), listOf("ds_user_id=1001"))
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.webview).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.lyt_welcome).visibility)
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(InstalibSDK.repository.getDefaultAppUser())

        // CookieManager still holds ds_user_id from the first call, so this page finish sees both
        // cookies and signs in.
        finishPage(login.findViewById(R.id.webview), listOf("sessionid=abc"))
        assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
        val stored = InstalibSDK.repository.getDefaultAppUser()!!
        assertEquals(TestSupport.ACCOUNT_ID, stored.userId)
        // CurrentUserInstaId keeps the ds_user_id value as a string, while CurrentUserId holds the
        // stored user's uid as a Long.
        assertEquals("1001", AppServices.appStorage.getString("CurrentUserInstaId", null))
        assertEquals(stored.uid.toLong(), AppServices.appStorage.getLong("CurrentUserId", 0))
        assertEquals(stored.userId, BaseActivity.currentUser?.userId)
        // The cookie string saved on the user is also copied to storage under InstaCookies.
        assertEquals(stored.cookie, AppServices.appStorage.getString("InstaCookies", null))
    }

    @Test
    fun aSessionWhoseUserFetchBringsNoUserStoresNothingAndTheNextPageSignsIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The network has no user 9999, so the fetch answers without a user.
        finishPage(login.findViewById(R.id.webview), listOf("ds_user_id=9999", "sessionid=abc"))
        // Lets the empty fetch for 9999 settle before the next page finish.
        ShadowLooper.idleMainLooper()
        // Only ds_user_id=1001 is set now, yet sign-in succeeds because sessionid from the
        // previous page is still in CookieManager; the failed 9999 attempt leaves no record, so
        // one user remains.
        finishPage(login.findViewById(R.id.webview), listOf("ds_user_id=1001"))
        assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
        assertEquals(listOf(TestSupport.ACCOUNT_ID), InstalibSDK.repository.getAllUsers().map { it.userId })
        assertEquals("1001", AppServices.appStorage.getString("CurrentUserInstaId", null))
    }

    /**
     * Walks fragments depth-first through every child FragmentManager, so sheets and dialogs
     * hosted inside other fragments are found too.
     */
    private fun fragments(manager: FragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** Starts Main and opens the accounts sheet from home's profile photo; answers Main and the sheet's list. */
    private fun openAccounts(): Pair<MainActivity, RecyclerView> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        main.findViewById<View>(R.id.lyt_profile_photo).performClick()
        ShadowLooper.idleMainLooper()
        // single() fails the test if the sheet is missing or shown twice.
        return main to fragments(main.supportFragmentManager).filterIsInstance<AppUserAddBottomSheetDialog>().single()
            .requireView().findViewById(R.id.userListRecyclerView)
    }

    @Test
    fun switchAccountFromHomeRestartsMainOnIt() {
        // Signing in 1002 first and the account last leaves the account as the default, so
        // choosing 1002 is a real switch.
        TestSupport.signIn(app, 1002, "second")
        TestSupport.signIn(app, TestSupport.ACCOUNT_ID, "first")
        val list = openAccounts().second
        // Drains intents queued by Main's startup so that nextStarted below sees only the one the
        // switch starts.
        while (shadowOf(app).nextStartedActivity != null) { }
        TestSupport.waitFor("the second account's row") {
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.txt_username)?.text == "second" }
        }.performClick()
        assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
        // The switch updates all three stores: currentUser, the repository's default user and
        // CurrentUserInstaId.
        assertEquals(1002L, BaseActivity.currentUser?.userId)
        assertEquals(1002L, InstalibSDK.repository.getDefaultAppUser()?.userId)
        assertEquals("1002", AppServices.appStorage.getString("CurrentUserInstaId", null))
    }

    @Test
    fun addAnotherAccountFromHomeSignsItInAsTheDefault() {
        TestSupport.signIn(app, TestSupport.ACCOUNT_ID, "first")
        // Premium is stored before the accounts sheet is opened.
        AppServices.appStorage.storeBoolean("IS_USER_PREMIUM", true)
        val (main, list) = openAccounts()
        // One account: row 0 is it, row 1 adds another.
        TestSupport.waitUntil { list.childCount == 3 }
        list.getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        // The add row opens LoginDialogFragment inside Main rather than starting LoginActivity, so
        // the page finish goes to that fragment's WebView.
        val login = fragments(main.supportFragmentManager).filterIsInstance<LoginDialogFragment>().single()
        finishPage(login.requireView().findViewById(R.id.webview), listOf("ds_user_id=1002", "sessionid=second"))
        TestSupport.waitUntil { BaseActivity.currentUser?.userId == 1002L }
        // The default user's name comes from the network's data for 1002, not from a signIn
        // argument.
        assertEquals("ada.lane", InstalibSDK.repository.getDefaultAppUser()?.userName)
        // Both accounts remain, 1001 listed before 1002.
        assertEquals(listOf(1001L, 1002L), InstalibSDK.repository.getAllUsers().map { it.userId })
        assertEquals("1002", AppServices.appStorage.getString("CurrentUserInstaId", null))
    }

    @Test
    fun logoutMovesToTheRemainingAccountThenToSplash() {
        TestSupport.signIn(app, 1002, "second")
        TestSupport.signIn(app, TestSupport.ACCOUNT_ID, "first")
        // logout is called on an IntroActivity instance built just for that.
        val activity = Robolectric.buildActivity(IntroActivity::class.java).setup().get()

        // With two accounts, logout drops the current one and restarts Main on the other.
        activity.logout()
        assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
        assertEquals(1002L, BaseActivity.currentUser?.userId)
        assertEquals("1002", AppServices.appStorage.getString("CurrentUserInstaId", null))
        assertEquals(listOf(1002L), InstalibSDK.repository.getAllUsers().map { it.userId })

        // Logging out the last account empties the repository, clears InstaCookies and goes back
        // to splash.
        activity.logout()
        assertEquals(SplashActivity::class.java.name, nextStarted().component?.className)
        assertEquals(0, InstalibSDK.repository.getAllUsers().size)
        assertNull(AppServices.appStorage.getString("InstaCookies", null))
    }
}
