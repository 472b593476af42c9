/*
 * Sets up process-wide services at application start and tracks whether the app is in the
 * foreground. onCreate fills the AppServices and companion singletons first, because the device
 * id, billing and sign-in steps read them. It then starts push, SDK and ad initialization, takes
 * one of two billing paths and signs in to Firebase anonymously. Once the app is registered with
 * ProcessLifecycleOwner, the start and stop handlers flip inForeground, which currentState
 * exposes.
 */
package com.veltanex.profile

import android.app.Application
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.facebook.ads.AudienceNetworkAds
import com.veltanex.profile.database.FollowerStatisticsDatabase
import com.veltanex.profile.database.storage.AppStorageImpl
import com.veltanex.profile.utils.AdsInitializer
import com.veltanex.profile.utils.BillingRepository
import com.veltanex.profile.utils.HuaweiSubscriptionManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.onesignal.OneSignal
import com.yazilimekibi.instalib.IAppLifecycle
import com.yazilimekibi.instalib.InstalibSDK

import java.util.UUID

class App : Application(), LifecycleObserver, IAppLifecycle {

    /**
     * This stays false until onCreate registers the observer and a start event arrives.
     */
    override val currentState: Boolean get() = inForeground

    /**
     * INSTANCE is set during construction, so it exists before onCreate runs; onCreate assigns it
     * again.
     */
    init {
        INSTANCE = this
    }

    /**
     * These are assigned in onCreate; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    companion object AppCompanion {
        lateinit var INSTANCE: App
        lateinit var auth: FirebaseAuth
        lateinit var billingRepository: BillingRepository
        lateinit var huaweiBillingRepository: HuaweiSubscriptionManager
    }

    private var inForeground: Boolean = false

    private var listener: (() -> Unit)? = null
    private var callback: (() -> Unit)? = null

    fun setListener(listener: (() -> Unit)?) {
        this.listener = listener
    }

    fun setCallback(callback: () -> Unit) {
        this.callback = callback
    }

    /**
     * This fires for the whole process, so moving between the app's own activities does not clear
     * the flag.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    override fun onAppBackgrounded() {
        Log.d("InsightsAPP", "App in background")
        inForeground = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    override fun onAppForegrounded() {
        Log.d("InsightsAPP", "App in foreground")
        inForeground = true
    }
    override fun onCreate() {
        super.onCreate()
        // AppServices is filled first because the device id and premium steps below read
        // appStorage.
        AppServices.appStorage = AppStorageImpl(this)
        AppServices.db = FollowerStatisticsDatabase.getInstance(this)
        App.INSTANCE = this
        App.billingRepository = BillingRepository.getInstance(App.INSTANCE)
        huaweiBillingRepository = HuaweiSubscriptionManager.getInstance(App.INSTANCE)

        // A random UUID is stored only when no id exists or it is empty, so an existing id is
        // kept.
        val deviceId = AppServices.appStorage.getString("DeviceId", "")
        if (deviceId.isNullOrEmpty()) {
            AppServices.appStorage.storeString("DeviceId", UUID.randomUUID().toString())
        }

        App.auth = Firebase.auth

        val oneSignal = OneSignal.startInit(this)
        oneSignal.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
        oneSignal.unsubscribeWhenNotificationsAreDisabled(true)
        oneSignal.init()


        InstalibSDK.initSDK(App.INSTANCE, getString(R.string.insta_sdk_license_key)) {
        }

        com.google.android.gms.ads.MobileAds.initialize(this) {}
        AdsInitializer.startTransitionViewStatus()
        AudienceNetworkAds.initialize(this)

        // The else binds to the isSupported check, because the inner if sits inside a lambda. On
        // this path the premium flag is only ever cleared, when owned purchases report not premium
        // or revoked.
        if (App.huaweiBillingRepository.isSupported(this))
            App.huaweiBillingRepository.checkEnvReady {
                if (it)
                    App.huaweiBillingRepository.obtainOwnedPurchases { isPremium, isRevoked ->
                        if (!isPremium || isRevoked)
                            AppServices.appStorage.storeBoolean("IS_USER_PREMIUM", false)

                    }
            }
        else
            App.billingRepository.startConnection {}

        // A failure is only logged, and startup goes on without a signed-in user.
        App.auth.signInAnonymously()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("signInAnonymously", "signInAnonymously:success")
                } else {
                    Log.w("signInAnonymously", "signInAnonymously:failure", task.exception)                }
            }
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        lifecycle.addObserver(this)

    }
}
