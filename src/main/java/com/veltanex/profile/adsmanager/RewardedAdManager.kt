/*
 * Shows a rewarded ad for an activity and tells the listener whether the reward was earned. show
 * checks AdsManager, opens the loading dialog and calls the nested load. load builds a new
 * RewardedAd for each attempt and calls itself with one retry fewer on failure. A main-thread
 * timeout and the load callbacks share answered, so only the first of them dismisses the dialog.
 * showCallback records the reward and reports it when the ad closes.
 */
package com.veltanex.profile.adsmanager

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Loads and shows one rewarded ad behind the loading dialog. The listener hears only of an ad that
 * was shown, once, when it is closed: onRewardEarned(adUnit, true, false) when the reward was
 * earned, onAdDismissed when it was closed before. When no ad can be shown (ads not allowed, none
 * loaded after maxRetry more attempts or within LOAD_TIMEOUT_MILLIS, the activity finishing, the
 * show failing), the loading dialog is dismissed and the listener is not called.
 */
object RewardedAdManager {

    /**
     * The SDK may never answer a load (no network, no Play services), and the caller's action
     * waits for an answer.
     */
    private const val LOAD_TIMEOUT_MILLIS = 10_000L

    /**
     * adUnit is the variant that was used: 1 for adUnitId, 2 for altAdUnitId.
     */
    interface AdListener {
        fun onRewardEarned(adUnit: Int, isForReward: Boolean, isSkipped: Boolean)
        fun onAdDismissed(adUnit: Int)
    }

    fun show(
        activity: Activity,
        maxRetry: Int,
        adUnitId: String,
        altAdUnitId: String?,
        listener: AdListener
    ) {
        // Without an altAdUnitId the unit is always 1. Otherwise AdsManager picks it, and any
        // value except 2 loads adUnitId.
        val adUnit = if (altAdUnitId != null) AdsManager.pickRandomVariant() else 1
        // The listener is not told, so the caller gets no answer.
        if (!AdsManager.isAllowedFor(activity)) return
        val loadingDialog = AdsManager.createLoadingDialog(activity)
        // onUserEarnedReward sets it and onRewardedAdClosed reads it, so the close event can
        // choose between reward and dismissal.
        var earned = false
        val showCallback = object : RewardedAdCallback() {
            override fun onUserEarnedReward(reward: RewardItem) {
                earned = true
            }

            override fun onRewardedAdClosed() {
                if (earned) listener.onRewardEarned(adUnit, true, false) else listener.onAdDismissed(adUnit)
            }

            // Only logged, so the listener is not called when the show fails.
            override fun onRewardedAdFailedToShow(errorCode: Int) {
                Log.d("RewardedAdManager", "show failed: $errorCode")
            }
        }

        // Set by whichever comes first: a load, the final failure or the timeout. The others
        // return early.
        var answered = false
        val handler = Handler(Looper.getMainLooper())
        val timeout = Runnable {
            answered = true
            // Ends the wait without a listener call. A load that finishes after this is dropped.
            loadingDialog.dismiss()
        }

        // A rewarded ad object is used once, so each attempt loads a new one.
        fun load(retriesLeft: Int) {
            val rewardedAd = RewardedAd(activity, if (adUnit == 2) altAdUnitId else adUnitId)
            rewardedAd.loadAd(AdsManager.createAdRequest(), object : RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() {
                    if (answered) return
                    answered = true
                    handler.removeCallbacks(timeout)
                    loadingDialog.dismiss()
                    // A finishing activity gets no ad, and the listener is not called.
                    if (!activity.isFinishing) rewardedAd.show(activity, showCallback)
                }

                override fun onRewardedAdFailedToLoad(errorCode: Int) {
                    Log.d("RewardedAdManager", "load failed: $errorCode")
                    if (answered) return
                    // With maxRetry 2, load(2) fails, then load(1) and load(0) run before it gives
                    // up. That makes three loads in all, inside the one timeout.
                    if (retriesLeft > 0) {
                        load(retriesLeft - 1)
                    } else {
                        answered = true
                        handler.removeCallbacks(timeout)
                        loadingDialog.dismiss()
                    }
                }
            })
        }
        // The timer starts before the first load and covers every retry.
        handler.postDelayed(timeout, LOAD_TIMEOUT_MILLIS)
        load(maxRetry)
    }
}
