/*
 * A FrameLayout holding one smart banner. loadAd builds and loads the banner when AdsManager
 * allows ads, and the load result shows or hides the slot.
 */
package com.veltanex.profile.adsmanager

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.veltanex.profile.R

/**
 * The banner slot of a layout. It stays empty until loadAd, and hides itself when no ad loads.
 */
class SmartAdBanner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Each call replaces the banner from any earlier call. When ads are not allowed, nothing
     * changes.
     */
    fun loadAd() {
        if (!AdsManager.isAllowedFor(context)) return
        val adView = AdView(context)
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = context.getString(R.string.admob_banner)
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                visibility = VISIBLE
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                visibility = GONE
            }
        }
        removeAllViews()
        addView(adView)
        adView.loadAd(AdsManager.createAdRequest())
    }
}
