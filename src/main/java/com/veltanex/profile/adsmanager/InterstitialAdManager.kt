/*
 * Shows a full-screen interstitial ad for an activity and reports the outcome to a Listener. show
 * picks the ad unit, checks with AdsManager, then starts the load. The AdListener and a
 * main-thread timeout share the answered flag, so whichever arrives first settles the call and
 * later answers are ignored. Failed loads retry on the same ad object until maxRetry retries are
 * used.
 */
package com.veltanex.profile.adsmanager

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd

/**
 * Loads and shows one interstitial. Every call ends in exactly one listener call: onAdClosed
 * after the ad was shown, onAdFailed when it could not load (after maxRetry more attempts, or
 * within LOAD_TIMEOUT_MILLIS), and onAdNotShown when ads are not allowed for the activity or it is
 * gone when the ad is ready.
 */
object InterstitialAdManager {

    /**
     * The SDK may never answer a load (no network, no Play services), and the caller's action
     * waits for an answer.
     */
    private const val LOAD_TIMEOUT_MILLIS = 10_000L

    /**
     * adUnit is the variant that was used: 1 for adUnitId, 2 for altAdUnitId.
     */
    interface Listener {
        fun onAdClosed(adUnit: Int)
        fun onAdFailed(adUnit: Int)
        fun onAdNotShown(adUnit: Int)
    }

    /**
     * With an altAdUnitId, either unit is picked at random for this call. With showLoading, the
     * loading dialog covers the screen until the ad shows or fails.
     */
    fun show(
        activity: Activity,
        maxRetry: Int,
        adUnitId: String,
        altAdUnitId: String?,
        showLoading: Boolean,
        listener: Listener
    ) {
        // Without an altAdUnitId the unit is 1. Otherwise AdsManager picks it, and any value
        // except 2 loads adUnitId.
        val adUnit = if (altAdUnitId != null) AdsManager.pickRandomVariant() else 1
        if (!AdsManager.isAllowedFor(activity)) {
            listener.onAdNotShown(adUnit)
            return
        }
        val loadingDialog: AlertDialog? = if (showLoading) AdsManager.createLoadingDialog(activity) else null
        val interstitialAd = InterstitialAd(activity)
        interstitialAd.adUnitId = if (adUnit == 2) altAdUnitId else adUnitId
        // Counts the retries after the first load. With maxRetry 2 there are at most three loads.
        var retries = 0
        // Set by whichever comes first: a load, the final failure or the timeout. Every later
        // answer returns early.
        var answered = false
        val handler = Handler(Looper.getMainLooper())
        val timeout = Runnable {
            answered = true
            loadingDialog?.dismiss()
            // The timeout settles the call as failed, and a load that finishes later is ignored.
            listener.onAdFailed(adUnit)
        }
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (answered) return
                answered = true
                handler.removeCallbacks(timeout)
                loadingDialog?.dismiss()
                // A finishing activity cannot host the ad, but the caller still gets an answer.
                if (activity.isFinishing) {
                    listener.onAdNotShown(adUnit)
                } else {
                    interstitialAd.show()
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d("InterstitialAdManager", "load failed: $errorCode")
                if (answered) return
                // Retries reuse the same ad object and keep the pending timeout. All attempts
                // therefore share one 10 s limit.
                if (retries < maxRetry) {
                    retries++
                    interstitialAd.loadAd(AdsManager.createAdRequest())
                } else {
                    answered = true
                    handler.removeCallbacks(timeout)
                    loadingDialog?.dismiss()
                    listener.onAdFailed(adUnit)
                }
            }

            // Not guarded by answered, because it follows only a show, and a show happens at most
            // once.
            override fun onAdClosed() {
                listener.onAdClosed(adUnit)
            }
        }
        // The timer starts before the first load, so a load that never answers still ends the
        // call.
        handler.postDelayed(timeout, LOAD_TIMEOUT_MILLIS)
        interstitialAd.loadAd(AdsManager.createAdRequest())
    }
}
