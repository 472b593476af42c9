/*
 * Exercises the settings screen, the app's language and theme handling, and the premium gate on
 * the media rankings under Robolectric. The settings tests build SettingsActivity, reach the
 * SettingsFragment in settings_container and fire its rows through their click listeners directly.
 * Results are read back as toasts, Room rows, a JSON feedback file and started activities. The
 * gate tests start MainActivity on the media tab, tap the first ranking, look for a
 * ProductPurchaseDialog anywhere in the fragment tree and check which destination the media
 * NavHostFragment reached. No store and no ad answers here, so the free user stays free.
 */
package com.veltanex.profile.jobs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.ktx.Firebase
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.TestSupport
import com.veltanex.profile.TestSupport.layout
import com.veltanex.profile.TestSupport.waitFor
import com.veltanex.profile.ViewIds
import com.veltanex.profile.models.SearchHistoryEntityModel
import com.veltanex.profile.view.activities.MainActivity
import com.veltanex.profile.view.activities.SettingsActivity
import com.veltanex.profile.view.fragments.PolicyDialogFragment
import com.veltanex.profile.view.fragments.ProductPurchaseDialog
import com.veltanex.profile.view.fragments.SettingsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsPremiumJobTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsRowsDoTheirActions() {
        TestSupport.signIn(context)
        runBlocking(Dispatchers.IO) {
            // A history row owned by the signed-in account, so the clear has something to remove.
            AppServices.db.searchHistoryDao().insertSearchHistory(SearchHistoryEntityModel().apply { userName = "seen"; ownerUserId = TestSupport.ACCOUNT_ID })
        }
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsFragment
        // findPreference returns null for an unknown key, and the cast then throws, which fails
        // the test at that row.
        fun row(key: String) = settings.findPreference(key) as Preference

        assertEquals("Version: 1.0.0", row("version").title.toString())

        click(row("clear_search"))
        // The block yields null until a toast with exactly this text has been shown.
        waitFor("the history cleared") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Search history cleared" } }
        assertTrue(runBlocking(Dispatchers.IO) { AppServices.db.searchHistoryDao().getSearchHistory(100) }.isEmpty())

        // Play Billing has no store here: nothing is owned, the user stays free.
        click(row("restore_purchase"))
        waitFor("the restore answer") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "No purchase found to restore" } }
        assertFalse(AppServices.appStorage.getBoolean("IS_USER_PREMIUM", false))

        click(row("privacy"))
        // Running the main looper lets the fragment transaction finish, so the policy dialog is
        // attached under the fragment's child manager.
        shadowOf(Looper.getMainLooper()).idle()
        val policy = settings.childFragmentManager.findFragmentByTag("privacy_policy") as PolicyDialogFragment
        assertEquals("Privacy Policy", policy.requireView().findViewById<TextView>(R.id.tv_main_tool_fullname).text.toString())
        // The WebView's last loaded URL must be the privacy URL resource.
        assertEquals(context.getString(R.string.privacy_policy_url), shadowOf(policy.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        policy.dismiss()

        // Rate us: five stars are written to app_feedback/{userId} and the store page opens.
        click(row("rateus"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val store = waitFor("the store page") { shadowOf(activity).nextStartedActivity }
        // The store page is a market URI built from this package's name.
        assertEquals("market://details?id=${context.packageName}", store.dataString)
        // The context that Firebase uses is reached by reflection, through the method whose name
        // starts with getAppContext. The feedback document is then read as a JSON file under that
        // context's files directory, named after the user id.
        val feedbackRoot = Firebase::class.java.declaredMethods.first { it.name.startsWith("getAppContext") }.invoke(Firebase) as Context
        val feedback = JSONObject(File(feedbackRoot.filesDir, "firestore/app_feedback/${TestSupport.ACCOUNT_ID}.json").readText())
        assertEquals(5, feedback.getInt("rate"))

        // Language: stored, applied and the activity recreated with it.
        val language = row("applanguage") as ListPreference
        // callChangeListener runs the listener the way a user's choice would, and the value is set
        // only if the listener accepts it.
        if (language.callChangeListener("fr")) language.value = "fr"
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(context).getString("applanguage", null))
        // LanguageChange is also set, the same key that MediaPostJobTest resets to false in its
        // setUp.
        assertTrue(AppServices.appStorage.getBoolean("LanguageChange", false))
        shadowOf(Looper.getMainLooper()).idle()
        // After idle the activity has been destroyed as a configuration change, which means it is
        // being recreated, not finished.
        assertTrue(activity.isDestroyed && activity.isChangingConfigurations)
        // controller.recreate produces the new instance whose locale is then checked.
        controller.recreate()
        assertEquals("fr", controller.get().resources.configuration.locales[0].language)

        // Theme: stored and applied to the activity.
        val theme = (controller.get().supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsFragment).findPreference("theme") as ListPreference
        if (theme.callChangeListener("Dark")) theme.value = "Dark"
        assertEquals("Dark", PreferenceManager.getDefaultSharedPreferences(context).getString("theme", null))
        // isLightTheme resolves to false, that is 0, under the dark theme.
        val light = TypedValue().also { controller.get().theme.resolveAttribute(androidx.appcompat.R.attr.isLightTheme, it, true) }
        assertEquals(0, light.data)
    }

    @Test
    fun clearingTheHistoryAndLeavingAtOnceEndsQuietly() {
        TestSupport.signIn(context)
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = controller.get().supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsFragment
        // uncaught gathers the throwables raised during the block. The empty list means the clear,
        // still running after the activity is destroyed, throws nothing.
        assertEquals(emptyList<Throwable>(), TestSupport.uncaught {
            click(settings.findPreference("clear_search") as Preference)
            controller.pause().stop().destroy()
        })
    }

    @Test
    fun attachBaseContextAppliesTheSavedLanguageOrEnglishForAnUnlistedDevice() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        preferences.edit().putString("applanguage", "fr").commit()
        // A stored language code wins over the device locale.
        assertEquals(Locale("fr"), localeOfNewActivity())

        // "default" with a listed device language (en-US) leaves the context as it is.
        preferences.edit().putString("applanguage", "default").commit()
        assertEquals(Locale.US, localeOfNewActivity())

        // "default" with a device language not in language_values gives English.
        RuntimeEnvironment.setQualifiers("de-rDE")
        // Both the resource qualifiers and the JVM default locale are set to German, so either
        // source reports the device language as de.
        Locale.setDefault(Locale.GERMANY)
        assertEquals(Locale("en"), localeOfNewActivity())
    }

    @Test
    fun aFreeUserMeetsThePurchaseDialogStaysFreeAndAnAdThatNeverLoadsOpensNothing() {
        val activity = startMainOnMediaTab()
        // A free user gets a banner view added to ads_bannerview.
        assertNotEquals(0, activity.findViewById<ViewGroup>(R.id.ads_bannerview).childCount)

        tapFirstRanking(activity)
        // The dialog is tagged show. find also searches child fragment managers, so the dialog is
        // found whichever fragment showed it.
        val dialog = waitFor("the purchase dialog") { find(activity.supportFragmentManager, "show") as ProductPurchaseDialog? }
        val root = dialog.requireView()
        // No store answers: nothing is owned, the plans show without prices, and buying gets nothing.
        waitFor("the plans") { true.takeIf { root.findViewById<View>(R.id.lyt_subtypes).visibility == View.VISIBLE } }
        // With no store answer, the price text stays empty.
        assertEquals("", root.findViewById<TextView>(R.id.txt_three_month_price).text.toString())
        root.findViewById<View>(R.id.lyt_item3).performClick()
        // Tapping lyt_item3 selects plan index 2.
        assertEquals(2, dialog.selectedPlan)
        // Terms open their own page over the dialog (privacy takes the settings row's path); its back button closes it.
        root.findViewById<View>(ViewIds.txt_terms).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val page = dialog.childFragmentManager.findFragmentByTag("terms") as PolicyDialogFragment
        assertEquals("Terms of Use", page.requireView().findViewById<TextView>(ViewIds.tv_main_tool_fullname).text.toString())
        assertEquals(context.getString(R.string.terms_conditions_url), shadowOf(page.requireView().findViewById<WebView>(ViewIds.webview)).lastLoadedUrl)
        // nav_menu is the page's back button; after idle the terms fragment has been removed.
        page.requireView().findViewById<View>(ViewIds.nav_menu).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(dialog.childFragmentManager.findFragmentByTag("terms"))
        // With nothing to buy, lyt_button closes the dialog and the premium flag stays false.
        root.findViewById<View>(R.id.lyt_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(find(activity.supportFragmentManager, "show"))
        assertFalse(AppServices.appStorage.getBoolean("IS_USER_PREMIUM", false))

        // The second button plays a rewarded ad; none loads here, so after its timeout the ranking stays closed.
        tapFirstRanking(activity)
        val again = waitFor("the purchase dialog") { find(activity.supportFragmentManager, "show") as ProductPurchaseDialog? }
        again.requireView().findViewById<View>(R.id.lyt_button_2).performClick()
        // Advancing the main looper 11 seconds lets the ad's wait run out with no ad loaded.
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS)
        // The media graph is still on mediaFragment and not on mediaListFragment, so the ranking
        // did not open.
        assertEquals(R.id.mediaFragment, mediaNav(activity).navController.currentDestination!!.id)
        assertFalse(AppServices.appStorage.getBoolean("IS_USER_PREMIUM", false))
    }

    @Test
    fun aPremiumUserPassesTheGateWithNoDialogAndNoAds() {
        AppServices.appStorage.storeBoolean("IS_USER_PREMIUM", true)
        val activity = startMainOnMediaTab()
        // A premium user gets no banner.
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.ads_bannerview).childCount)

        tapFirstRanking(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(find(activity.supportFragmentManager, "show"))
        // The ranking's list destination opened directly.
        assertEquals(R.id.mediaListFragment, mediaNav(activity).navController.currentDestination!!.id)
    }

    /**
     * create() alone runs attachBaseContext, so the new activity's resources already carry the
     * applied locale.
     */
    private fun localeOfNewActivity(): Locale =
        Robolectric.buildActivity(SettingsActivity::class.java).create().get().resources.configuration.locales[0]

    private fun startMainOnMediaTab(): MainActivity {
        TestSupport.signIn(context)
        TestSupport.initWorkManagerWithoutWork(context)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_media
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * single throws unless exactly one NavHostFragment hosts the media graph.
     */
    private fun mediaNav(activity: FragmentActivity): NavHostFragment =
        activity.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>()
            .single { it.navController.graph.id == R.id.nav_media }

    /**
     * layout lays out the views so the RecyclerViews have children. The first row of the first
     * nested menu is the first ranking.
     */
    private fun tapFirstRanking(activity: MainActivity) {
        layout(activity)
        val parents = activity.findViewById<RecyclerView>(R.id.recyclerview_media_menu)
        val menus = parents.getChildAt(0).findViewById<RecyclerView>(R.id.recyclerview_menu)
        menus.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(preference: Preference) {
        // Calls the row's click listener directly, without going through the preference's own
        // click handling.
        preference.onPreferenceClickListener.onPreferenceClick(preference)
    }

    /**
     * Searches for the tag depth-first: this manager first, then each fragment's child manager in
     * order. It returns null when no manager holds the tag.
     */
    private fun find(manager: FragmentManager, tag: String): Fragment? =
        manager.findFragmentByTag(tag) ?: manager.fragments.asSequence().mapNotNull { find(it.childFragmentManager, tag) }.firstOrNull()
}
