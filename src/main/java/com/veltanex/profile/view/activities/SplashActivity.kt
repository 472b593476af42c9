/*
 * Runs at app start: it sets Remote Config fetch rules and in-app defaults, starts ad and config
 * loading, then turns the active config values into stored settings and opens the next screen.
 * onCreate must register the defaults before applyRemoteConfig reads any value. Every path through
 * applyRemoteConfig, including failure, ends in checkUserAndNavigate, which opens MainActivity
 * when a default app user exists and IntroActivity otherwise. Config results reach the rest of the
 * app only through AppServices.appStorage keys: the custom ad model, the analytics flag, and the
 * update version, type and store URL.
 */
package com.veltanex.profile.view.activities

import android.content.Intent
import android.os.Bundle
import com.veltanex.profile.App
import com.veltanex.profile.R
import com.veltanex.profile.models.CustomAdModel
import com.veltanex.profile.AppServices
import com.google.android.gms.ads.MobileAds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.yazilimekibi.instalib.InstalibSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : BaseActivity() {
    /**
     * Copies the active Remote Config values into app storage and records whether the remote
     * version is newer than the installed one. Any exception is recorded to Crashlytics and
     * treated as no update; for example, a version part that is not a number fails toInt and lands
     * in that handler.
     */
    private fun applyRemoteConfig() {

        try {


            val androidCustomAdIsShow = Firebase.remoteConfig["android_custom_ad_is_show"].asBoolean()
            val androidCustomAdText = Firebase.remoteConfig["android_custom_ad_text"].asString()
            val androidCustomAdTextEn = Firebase.remoteConfig["android_custom_ad_text_en"].asString()
            val androidCustomAdOpenUrl = Firebase.remoteConfig["android_custom_ad_open_url"].asString()


            val customAdModel = CustomAdModel(
                androidCustomAdIsShow,
                androidCustomAdText,
                androidCustomAdTextEn,
                androidCustomAdOpenUrl
            )

            // The four ad settings are stored together as one object under "CustomAdModel", so a
            // reader gets all of them at once.
            AppServices.appStorage.storeObject("CustomAdModel", customAdModel)

            val hideAnalyticsProfileV = Firebase.remoteConfig["hide_analytics_profile_v"].asBoolean()
            AppServices.appStorage.storeBoolean("HIDE_ANALYTICS_PROFILEV", hideAnalyticsProfileV)

            val versionBelow = Firebase.remoteConfig["android_update_me_current_version"].asString()
            val updateMeVersionRequired = Firebase.remoteConfig["android_update_me_required"].asBoolean()
            // The remote version is stored as an integer with the dots removed
            val versionCheck =
                versionBelow.replace(".", "").toInt();
            // Versions are compared part by part as numbers, a missing part counting as 0
            val remoteParts = versionBelow.split(".").map { it.toInt() }
            val versionInApp =
                getString(R.string.versionName).split(".").map { it.toInt() }
            val partOrder = (0 until maxOf(remoteParts.size, versionInApp.size))
                .map { remoteParts.getOrElse(it) { 0 }.compareTo(versionInApp.getOrElse(it) { 0 }) }
            // For example, remote "1.10" against app "1.9" gives parts [1,10] and [1,9] and
            // partOrder [0,1]. The first non-zero entry is 1, so an update is flagged with
            // versionCheck 110. Remote "2.0" against "2.0.1" gives [0,0,-1], so no update is
            // flagged.
            if ((partOrder.firstOrNull { it != 0 } ?: 0) > 0) {
                AppServices.appStorage.storeInt("UPDATE_AVAILABLE_VERSION", versionCheck)
                // Type 1 marks a required update and type 2 an optional one.
                if (updateMeVersionRequired)
                    AppServices.appStorage.storeInt("UPDATE_AVAILABLE_TYPE", 1)
                else
                    AppServices.appStorage.storeInt("UPDATE_AVAILABLE_TYPE", 2)

                AppServices.appStorage.storeString(
                    "playStoreUrl",
                    Firebase.remoteConfig["android_update_me_store_url"].asString()
                )
                checkUserAndNavigate()
            } else {
                // Clearing the type when no newer version exists keeps a flag stored on an earlier
                // launch from lingering.
                AppServices.appStorage.remove("UPDATE_AVAILABLE_TYPE")
                checkUserAndNavigate()
            }

        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            AppServices.appStorage.remove("UPDATE_AVAILABLE_TYPE")
            checkUserAndNavigate()
        }
    }

    private fun checkUserAndNavigate() {
        // The user lookup runs in GlobalScope on a background dispatcher, so it is not cancelled
        // with the activity. The result is switched back to Main because starting an activity must
        // happen on the UI thread.
        GlobalScope.launch {
            val user = InstalibSDK.repository.getDefaultAppUser()
            withContext(Dispatchers.Main) {
                if (user != null) {

                    currentUser = user
                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                    // Clearing the task removes the splash screen from the back stack, so Back
                    // from the next screen does not return here.
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)

                } else {
                    val intent = Intent(this@SplashActivity, IntroActivity::class.java)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            }
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
            // Within 3600 seconds of a successful fetch, fetchAndActivate reuses the cached values
            // instead of fetching again.
            minimumFetchIntervalInSeconds = 3600
        })


        val defaults: MutableMap<String, Any> =
            HashMap()
        defaults["android_update_me_store_url"] = "com.veltanex.profile"
        // With the app's own version as the default, an unfetched config compares equal part by
        // part, so no update is flagged.
        defaults["android_update_me_current_version"] =
            getString(R.string.versionName)
        defaults["android_update_me_required"] = false

        defaults["android_custom_ad_is_show"] = false
        defaults["android_custom_ad_text"] = ""
        defaults["android_custom_ad_text_en"] = ""
        defaults["android_custom_ad_open_url"] = ""

        defaults["hide_analytics_profile_v"] = true

        remoteConfig.setDefaultsAsync(defaults)
        // The fetch is not awaited, so applyRemoteConfig below reads whatever is active now:
        // either the defaults or values activated on an earlier launch.
        remoteConfig.fetchAndActivate()


        App.INSTANCE.setListener(null)
        App.INSTANCE.setCallback { }



        MobileAds.initialize(this) { }
        AppServices.appStorage.storeBoolean("LanguageChange", false)


        applyRemoteConfig()
    }

}
