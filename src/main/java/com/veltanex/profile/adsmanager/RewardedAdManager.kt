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
 * Loads and shows one rewarded ad behind the loading dialog. Every call ends in exactly one
 * listener call: onRewardEarned when the shown ad is closed (isForReward when the reward was
 * earned, isSkipped when it was closed before), onAdDismissed when no ad could be shown (none
 * loaded after maxRetry more attempts, or within LOAD_TIMEOUT_MILLIS).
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
        val adUnit = if (altAdUnitId != null) AdsManager.pickRandomVariant() else 1
        if (!AdsManager.isAllowedFor(activity)) {
            listener.onAdDismissed(adUnit)
            return
        }
        val loadingDialog = AdsManager.createLoadingDialog(activity)
        var earned = false
        val showCallback = object : RewardedAdCallback() {
            override fun onUserEarnedReward(reward: RewardItem) {
                earned = true
            }

            override fun onRewardedAdClosed() {
                listener.onRewardEarned(adUnit, earned, !earned)
            }

            override fun onRewardedAdFailedToShow(errorCode: Int) {
                Log.d("RewardedAdManager", "show failed: $errorCode")
                listener.onAdDismissed(adUnit)
            }
        }

        var answered = false
        val handler = Handler(Looper.getMainLooper())
        val timeout = Runnable {
            answered = true
            loadingDialog.dismiss()
            listener.onAdDismissed(adUnit)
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
                    if (activity.isFinishing) {
                        listener.onAdDismissed(adUnit)
                    } else {
                        rewardedAd.show(activity, showCallback)
                    }
                }

                override fun onRewardedAdFailedToLoad(errorCode: Int) {
                    Log.d("RewardedAdManager", "load failed: $errorCode")
                    if (answered) return
                    if (retriesLeft > 0) {
                        load(retriesLeft - 1)
                    } else {
                        answered = true
                        handler.removeCallbacks(timeout)
                        loadingDialog.dismiss()
                        listener.onAdDismissed(adUnit)
                    }
                }
            })
        }
        handler.postDelayed(timeout, LOAD_TIMEOUT_MILLIS)
        load(maxRetry)
    }
}
