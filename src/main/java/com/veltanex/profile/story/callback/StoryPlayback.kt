/*
 * At construction, builds its own frame inside the container: a top row of equal-width progress
 * bars, a centred spinner, and beneath them the current view. One Runnable on the main-thread
 * handler advances the clock in 50 ms steps and fills the current bar. When the view's duration is
 * reached, next shows the following view or closes. pause and resume stop and restart that
 * Runnable, and updateDuration changes a duration before or during playback. Nothing shows until
 * start is called.
 */
package com.veltanex.profile.story.callback

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

/**
 * Plays the views one after another in the container, each for its duration, under a row of
 * progress bars (one per view). The listener hears of each view as it becomes current, and
 * onClose after the last one.
 */
class StoryPlayback(
    context: Context,
    private val views: List<MomentzView>,
    container: ViewGroup,
    private val listener: StoryItemListener
) {

    /**
     * A mutable copy of the durations, so updateDuration can change a view's length after
     * construction.
     */
    private val durations = views.map { it.durationInSeconds }.toMutableList()
    private val frame = FrameLayout(context)
    private val progressRow = LinearLayout(context)
    private val progressBars = views.map {
        ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = PROGRESS_MAX }
    }
    private val loader = ProgressBar(context)
    private val handler = Handler(Looper.getMainLooper())

    /**
     * -1 until start. After that, tick and updateDuration's effects rely on it being a valid
     * index.
     */
    private var current = -1
    private var elapsedMillis = 0L
    private var paused = false
    private var closed = false

    private val tick = object : Runnable {
        override fun run() {
            elapsedMillis += TICK_MILLIS
            // Durations under 50 ms are raised to one tick, so a zero duration ends after one tick
            // instead of dividing by zero. For example, 5 s gives 5000 ms.
            val durationMillis = (durations[current] * 1000).toLong().coerceAtLeast(TICK_MILLIS)
            // Example: 1250 ms of 5000 gives 1250*1000/5000 = 250 of 1000.
            progressBars[current].progress = (elapsedMillis * PROGRESS_MAX / durationMillis).toInt().coerceAtMost(PROGRESS_MAX)
            if (elapsedMillis >= durationMillis) {
                next()
            } else {
                handler.postDelayed(this, TICK_MILLIS)
            }
        }
    }

    init {
        progressBars.forEach {
            progressRow.addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        frame.addView(progressRow, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        loader.visibility = View.GONE
        frame.addView(loader, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        container.addView(frame, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun start() {
        show(0)
    }

    /**
     * Stops the clock of the current view; withLoader shows a spinner until resume (a video
     * that is still loading).
     */
    fun pause(withLoader: Boolean) {
        paused = true
        handler.removeCallbacks(tick)
        loader.visibility = if (withLoader) View.VISIBLE else View.GONE
    }

    fun resume() {
        loader.visibility = View.GONE
        // Only a paused view that is still playing restarts. The spinner is hidden in every case.
        if (!paused || closed || current < 0) return
        paused = false
        // elapsedMillis is kept, so the bar continues from where it stopped.
        handler.postDelayed(tick, TICK_MILLIS)
    }

    fun updateDuration(index: Int, seconds: Double) {
        // Read on every tick, so a change to the current view takes effect at once. index must lie
        // within views.
        durations[index] = seconds
    }

    private fun show(index: Int) {
        handler.removeCallbacks(tick)
        // Removes the previous view so that the frame holds only one story view.
        if (current >= 0) frame.removeView(views[current].view)
        current = index
        elapsedMillis = 0
        // Earlier bars are full, and the current and later bars are empty. Showing index 2 fills
        // bars 0 and 1.
        progressBars.forEachIndexed { i, bar -> bar.progress = if (i < index) PROGRESS_MAX else 0 }
        val view = views[index].view
        (view.parent as? ViewGroup)?.removeView(view)
        // Index 0 places the view beneath the progress row and the spinner.
        frame.addView(view, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Clears any pause left over from the previous view.
        paused = false
        loader.visibility = View.GONE
        handler.postDelayed(tick, TICK_MILLIS)
        // The listener may pause here (a video waits for its player).
        listener.onItemShown(view, this, index)
    }

    private fun next() {
        if (current + 1 < views.size) {
            show(current + 1)
        } else {
            // closed makes resume do nothing after the last view. The tick is not reposted,
            // because next is only reached from the tick.
            closed = true
            listener.onClose()
        }
    }

    companion object {
        private const val TICK_MILLIS = 50L
        private const val PROGRESS_MAX = 1000
    }
}
