/*
 * Shared setup and view helpers for the Robolectric tests. Setup comes first: the network file,
 * one of two WorkManager setups, then signIn, which stores an account in the repository and in app
 * storage. The other helpers drive the main looper by hand and poll until results appear, because
 * the app hands work to other threads. They also find, lay out and click views by text or id.
 */
package com.veltanex.profile

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.veltanex.profile.view.activities.BaseActivity
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.AppUserModel
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Collections
import java.util.concurrent.Executors

/**
 * The tests' host: the stand-in network from a copy of the sample file, WorkManager running its
 * work in place (Robolectric starts no provider, and work-testing is not served), and an account
 * stored as LoginActivity stores it.
 */
object TestSupport {
    const val ACCOUNT_ID = 1001L
    /**
     * Contains ACCOUNT_ID as its user id; signIn swaps in the given id.
     */
    const val COOKIE = "ds_user_id=1001; sessionid=test"

    fun useSampleNetwork(context: Context): File {
        // Overwritten on every call, so each run starts again from the file under stubs.
        val file = File(context.filesDir, "instalib/test-network.json")
        file.parentFile?.mkdirs()
        // The source path is relative to the working directory, so the tests must run from the
        // module root.
        File("stubs/instalib-sample-network.json").copyTo(file, true)
        // A system property applies to the whole process, so it stays set for later tests in the
        // same run.
        System.setProperty("instalib.network", file.path)
        return file
    }

    fun initWorkManager(context: Context) {
        // Both executors run each task on the thread that hands it over, so scheduled work runs in
        // place rather than on a pool.
        val configuration = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        // setDelegate makes WorkManager.getInstance return this instance.
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true)
        )
    }

    /**
     * WorkManager with its bookkeeping on a background thread (Room refuses the main thread, where
     * initWorkManager runs it); its work is never run: the tests sync as the chain does.
     */
    fun initWorkManagerWithoutWork(context: Context) {
        // Drops any instance set by initWorkManager, so the one that initialize builds is the one
        // returned.
        WorkManagerImpl.setDelegate(null)
        // The executor discards every task, so no worker ever runs; the bookkeeping goes to a
        // single background thread.
        WorkManager.initialize(context, Configuration.Builder().setExecutor { }.setTaskExecutor(Executors.newSingleThreadExecutor()).build())
    }

    fun signIn(context: Context, userId: Long = ACCOUNT_ID, name: String = "account$userId"): AppUserModel {
        // Refreshes the network copy first, so the account starts from the sample file.
        useSampleNetwork(context)
        // Example: userId 42 gives "ds_user_id=42; sessionid=test".
        val cookie = COOKIE.replace("1001", userId.toString())
        InstalibSDK.repository.refreshCookie(cookie)
        val user = AppUserModel()
        user.cookie = cookie
        user.userId = userId
        user.userName = name
        user.isDefault = true
        // Clears the default flag on the stored accounts before the insert, so the new account is
        // the only default.
        InstalibSDK.repository.updateAllDefaultToFalse()
        // The inserted row's id becomes uid, which the storage entries and currentUser below
        // carry.
        user.uid = InstalibSDK.repository.insertAppUser(user).toInt()
        AppServices.appStorage.storeString("CurrentUserInstaId", userId.toString())
        AppServices.appStorage.storeObject("CurrentUserId", user.uid)
        AppServices.appStorage.storeString("CurrentUserName", name)
        InstalibSDK.repository.refreshCurrentUser()
        BaseActivity.currentUser = user
        return user
    }

    /**
     * Runs every task queued on the main looper so far.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the check holds (the app hands work to other threads). */
    fun waitUntil(check: () -> Boolean) {
        // takeIf turns false into null, so waitFor keeps looping until check holds.
        waitFor("the condition") { true.takeIf { check() } }
    }

    /** Runs the main looper until value answers (the sync chain may take a while on a busy machine). */
    fun <T> waitFor(what: String, value: () -> T?): T {
        // A 30-second deadline. Each round idles the main looper, reads value and then sleeps 20
        // ms.
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            idle()
            // Only null counts as not ready, so a value of false is returned at once.
            value()?.let { return it }
            // Once the deadline has passed, check throws IllegalStateException with this message.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * The errors left uncaught while block runs and the main looper runs 2 s after it: a
     * coroutine that fails off the main thread ends there, not in the test.
     */
    fun uncaught(block: () -> Unit): List<Throwable> {
        // Synchronized, because the handler runs on whichever thread fails.
        val errors = Collections.synchronizedList(ArrayList<Throwable>())
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Only the default handler is replaced, so a thread with its own handler is not caught
        // here.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors.add(e) }
        try {
            block()
            repeat(50) { idle(); Thread.sleep(40) }
        } finally {
            // Restored even when block throws, so later tests get the old handler back.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        return errors
    }

    /** Lays the activity out on a 480 x 1600 screen, so lists bind their rows. */
    fun layout(activity: Activity) {
        val decor = activity.window.decorView
        // EXACTLY specs force the decor to 480 x 1600 px, whatever size its content asks for.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 480, 1600)
        idle()
    }

    /** The texts under root, shown or not. */
    fun texts(root: View): List<String> =
        if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else if (root is TextView) listOf(root.text.toString()) else emptyList()

    /** Taps the shown text under root through its nearest view that takes clicks. */
    fun clickText(root: View, text: String) {
        // first throws NoSuchElementException when no shown TextView has exactly this text.
        var view: View? = views(root).first { it is TextView && it.text.toString() == text }
        // Climbs the parents until one has a click listener. If none has one, view ends as null
        // and the next line throws.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        idle()
    }

    /** The rows of list listId under root (shown, or else found by id), laid out whole. */
    fun rows(root: View, listId: Int): List<View> {
        // Searches the shown views first and then falls back to findViewById for hidden ones. A
        // missing view, or one that is not a RecyclerView, gives an empty list.
        val list = (views(root).firstOrNull { it.id == listId } ?: root.findViewById(listId)) as? RecyclerView ?: return emptyList()
        // 0 is an UNSPECIFIED spec in both directions.
        list.measure(0, 0)
        // A 4000 x 4000 frame leaves room for every row of a short list, so childCount covers all
        // of them.
        list.layout(0, 0, 4000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The shown views under root, root first. */
    fun views(root: View): List<View> =
        if (root is ViewGroup && root.isShown) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
        else if (root.isShown) listOf(root) else emptyList()
}
