/*
 * Robolectric entry point that starts the app from its splash activity and follows the chain of
 * activities it launches. The setup order matters: WorkManager and the sample network are prepared
 * before any activity runs. If an account is requested, it is signed in before the splash activity
 * is built. Each step waits for the next started intent and builds that activity from it. At the
 * end, the visible texts of the last screen are printed.
 */
package com.veltanex.profile

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.veltanex.profile.view.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command (not part of the test suite): starts the app from SplashActivity on
 * the stand-in's sample network, follows the activities it starts, and prints the screen it
 * reached. `-Dstart.account=1001` stores that account first, as a finished sign-in would.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    /**
     * Depth-first walk. A view that is not VISIBLE is skipped together with all its children, and
     * blank texts are left out.
     */
    private fun texts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<App>()
        TestSupport.initWorkManager(app)
        TestSupport.useSampleNetwork(app)
        // A missing or non-numeric property skips the sign-in, so the app starts with no account.
        System.getProperty("start.account")?.toLongOrNull()?.let { TestSupport.signIn(app, it) }

        // setup runs create, start and resume, then makes the activity visible.
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("start: ${activity.javaClass.simpleName}")
        // At most ten hops, so a screen that keeps starting activities cannot loop forever.
        for (step in 1..10) {
            var next = shadowOf(app).nextStartedActivity
            var waits = 0
            // Waits up to 40 rounds, about 2 s, of idling the main looper and sleeping 50 ms for
            // an activity to start. nextStartedActivity removes the intent it returns.
            while (next == null && waits++ < 40) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(50)
                next = shadowOf(app).nextStartedActivity
            }
            // No activity started within the wait, so the current one is the final screen.
            next ?: break
            // The class is loaded by the component's name, so only explicit intents can be
            // followed.
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            // The intent is passed on, so the new activity sees its action and extras.
            activity = Robolectric.buildActivity(type, next).setup().get()
            println("started: ${type.simpleName}")
        }
        // A last idle lets posted work update the screen before it is read.
        ShadowLooper.idleMainLooper()
        val shown = mutableListOf<String>()
        texts(activity.window.decorView, shown)
        println("screen: ${activity.javaClass.simpleName}")
        shown.forEach { println("  text: $it") }
    }
}
