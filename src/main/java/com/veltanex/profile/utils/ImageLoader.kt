/*
 * Gathers small view helpers: Glide loads with different transforms and cache strategies, layout
 * inflation, an immediate locale switch built on LocaleHelper, and the common setup of the line
 * charts. Each Glide call is tied to the view's lifecycle through Glide.with(view) and replaces
 * any load still pending on that view. The object keeps no state.
 */
package com.veltanex.profile.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Loads images with Glide. A url may be a web address, a file path or a content:// uri; a null
 * url clears the view.
 */
object ImageLoader {

    fun loadImage(view: ImageView, url: String?, strategy: DiskCacheStrategy = DiskCacheStrategy.AUTOMATIC) {
        // With AUTOMATIC, Glide chooses what to keep on disk based on the source. Callers pass
        // another strategy to skip or force caching.
        Glide.with(view).load(url).diskCacheStrategy(strategy).into(view)
    }

    fun loadCircle(view: ImageView, url: String?) {
        // circleCrop keeps the largest centered circle, so a non-square image loses its edges.
        Glide.with(view).load(url).circleCrop().into(view)
    }

    /**
     * CircleImageView draws bitmaps only, so Glide's fade animation is turned off.
     */
    fun loadProfileImage(view: CircleImageView, url: String?) {
        Glide.with(view).load(url).dontAnimate().into(view)
    }

    fun loadRounded(view: ImageView, url: String?, radiusPx: Int, strategy: DiskCacheStrategy) {
        // CenterCrop runs first, so the image fills the view before RoundedCorners cuts corners of
        // radiusPx. In the other order, the corners would be rounded on the uncropped bitmap and
        // could fall outside the view.
        Glide.with(view).load(url).diskCacheStrategy(strategy)
            .transform(CenterCrop(), RoundedCorners(radiusPx)).into(view)
    }

    /**
     * With attachToRoot true the parent itself is returned. With false the new view is returned,
     * given the parent's layout params but not added to it.
     */
    fun inflate(parent: ViewGroup, @LayoutRes layout: Int, attachToRoot: Boolean): View =
        LayoutInflater.from(parent.context).inflate(layout, parent, attachToRoot)

    /**
     * Switches the context's resources to the language at once; the activity is recreated
     * afterwards and its attachBaseContext applies the stored choice.
     */
    fun setLocale(context: Context, language: String) {
        // The wrapped context is built only to read its configuration, which carries the new
        // locale; the context itself is then dropped.
        val configuration = LocaleHelper.wrapContext(context, language).resources.configuration
        // updateConfiguration changes the given context's resources in place, so strings read
        // after this call use the new language.
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }

    /**
     * The base setup shared by the insight charts: no description text, no legend (the data sets
     * have empty labels) and the date axis at the bottom.
     */
    fun configureChart(chart: LineChart) {
        chart.description.isEnabled = false
        chart.legend.isEnabled = false
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
    }
}
