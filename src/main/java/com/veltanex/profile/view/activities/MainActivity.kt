/*
 * Hosts the bottom-navigation screens, the rating prompt, the banner ad and the update prompts,
 * and starts background sync through WorkManager. onCreate checks a stored update type first. A
 * forced update, or an optional update not yet shown for the stored version, opens an alert and
 * returns before any scheduling. Otherwise onCreate records the open time, schedules three unique
 * periodic jobs and calls startSyncWorkers. That method reads work ids saved under
 * "RunningTaskFor..." keys, may enqueue a chain of one-time workers and save their ids, and
 * attaches one observer object to each id. Each observer removes its saved key once the work ends,
 * so a later launch can start new work.
 */
package com.veltanex.profile.view.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.veltanex.profile.App
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.adsmanager.SmartAdBanner
import com.veltanex.profile.ids.IdMarker
import com.veltanex.profile.utils.NavigationHelper
import com.veltanex.profile.view.fragments.StoriesFragment
import com.veltanex.profile.workmanager.CheckUserNotificationsWorkManager
import com.veltanex.profile.workmanager.RefreshLikedFeedsWorkManager
import com.veltanex.profile.workmanager.RefreshMediaWorkManager
import com.veltanex.profile.workmanager.RefreshStoriesWorkManager
import com.veltanex.profile.workmanager.RefreshTaggedFeedsWorkManager
import com.veltanex.profile.workmanager.RefreshUserFriendshipWorkManager
import com.veltanex.profile.workmanager.RefreshUserStatsWorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The rating builder receives this activity in create. The two submit callbacks below write the
 * user's rating to the Firestore "app_feedback" collection, in a document keyed by the user id.
 */
class MainActivity : BaseActivity(), rating.dialog.library.listener.RatingDialogListener {
    /**
     * Holds the LiveData returned by NavigationHelper.setup and stays null until setupNavigation
     * runs. onSupportNavigateUp returns false when either this field or its current value is null.
     */
    private var navController: LiveData<NavController>? = null

    /**
     * Builds a new dialog on each call, with every text taken from string resources. The five note
     * descriptions are passed in order from "very bad" to "excellent". The result is nullable
     * because create may return null, so callers use ?. on it.
     */
    private fun buildRatingDialog(): rating.dialog.library.RatingDialog? {
        val ratingDialog = rating.dialog.library.RatingDialog.Builder()

        ratingDialog.setPositiveButtonText(getString(R.string.rating_submit))
        ratingDialog.setNegativeButtonText(getString(R.string.rating_cancel))
        ratingDialog.setNeutralButtonText(getString(R.string.rating_later))
        ratingDialog.setNoteDescriptions(
            listOf(
                getString(R.string.rating_very_bad),
                getString(R.string.rating_not_good),
                getString(R.string.rating_quite_ok),
                getString(R.string.rating_very_good),
                getString(R.string.rating_excellent)
            )
        )
        ratingDialog.setCommentInputEnabled(true)
        ratingDialog.setTitle(getString(R.string.rating_title))
        ratingDialog.setDescription(getString(R.string.rating_description))
        // These color arguments are R.color resource ids handed to the builder, not resolved color
        // ints.
        ratingDialog.setStarColor(R.color.colorPrimary)
        ratingDialog.setNoteDescriptionTextColor(R.color.black)
        ratingDialog.setTitleTextColor(R.color.black)
        ratingDialog.setDescriptionTextColor(R.color.black)
        ratingDialog.setCommentTextColor(R.color.black)
        ratingDialog.setCommentBackgroundColor(R.color.grey_line)
        ratingDialog.setWindowBackgroundColor(R.color.white)
        ratingDialog.setHint(getString(R.string.rating_comment_hint))
        ratingDialog.setHintTextColor(R.color.colorPrimary)
        ratingDialog.setCancelable(false)
        ratingDialog.setCanceledOnTouchOutside(false)
        // The threshold value 4 is the same number that onRatingSubmitted and
        // onPositiveButtonClicked compare the rate against before opening the store.
        ratingDialog.setThreshold(4)
        ratingDialog.setInstallDays(1)
        ratingDialog.setLaunchTimes(3)
        ratingDialog.setRemindInterval(2)
        return ratingDialog.create(this@MainActivity)


    }

    /**
     * Each tag is used in schedulePeriodicWork both as a request tag and as the unique work name,
     * so the LiveData lookup and the enqueue refer to the same name.
     */
    companion object {
        val notifCheckTag = "TAG_CHECK_NOTIF_DATA"
        val mediaSyncTag = "TAG_SYNC_MEDIA_DATA"
        val friendshipSyncTag = "TAG_SYNC_FRIENDSHIP_DATA"
    }

    /**
     * Reads six saved work ids, which are null when nothing is stored, and the elapsed minutes
     * since the last follower success and the last story load. It then either enqueues the full
     * chain or only a story worker. At the end it observes every id that is non-null, whether the
     * id was loaded from storage or created here.
     */
    private fun startSyncWorkers() {
        // Declared as var because the full-chain branch replaces these ids with the new request
        // ids, so the observers at the end attach to the work that was just enqueued.
        var taskForFollowers = AppServices.appStorage.getObject(
            "RunningTaskForFollowers",
            UUID::class.java,
            null
        )
        var taskForMedia = AppServices.appStorage.getObject(
            "RunningTaskForMedia",
            UUID::class.java,
            null
        )

        var taskForStory = AppServices.appStorage.getObject(
            "RunningTaskForStory",
            UUID::class.java,
            null
        )
        var taskForLikedFeeds = AppServices.appStorage.getObject(
            "RunningTaskForLikedFeeds",
            UUID::class.java,
            null
        )
        var taskForTaggedFeeds = AppServices.appStorage.getObject(
            "RunningTaskForTaggedFeeds",
            UUID::class.java,
            null
        )
        var taskForStats = AppServices.appStorage.getObject(
            "RunningTaskForStats",
            UUID::class.java,
            null
        )

        // The key prefix comes from currentUser?.userId.toString(), so with no current user the
        // prefix is the text "null". The default of 0 makes the elapsed time since the epoch
        // enormous, so a first run always passes the 180-minute check.
        var lastSuccessTaskForFollower = AppServices.appStorage.getLong(
            currentUser?.userId.toString() + "_LastSuccessFollowerTask",
            0L
        ) ?: 0L
        var lastSuccessTaskForStory =
            AppServices.appStorage.getLong("RunningTaskForStory_${currentUser?.userId}_lastLoadTime", 0L) ?: 0L

        // Integer division turns milliseconds into whole minutes. Example: a success 4 hours ago
        // gives 14,400,000 / 60,000 = 240 minutes, and 240 > 180 lets the chain run. A success 2
        // hours ago gives 120 minutes and blocks it.
        val diffInMinutesFolllower =
            (Date().time - lastSuccessTaskForFollower) / (1000 * 60)

        Log.d("canWorkerRun", "$diffInMinutesFolllower")

        val canFollowersWorkerRun = diffInMinutesFolllower > 180
        // Uses the same minute arithmetic with a 20-minute limit. 25 minutes elapsed gives true,
        // while exactly 20 gives false because the comparison is strict.
        var canStoryWorkerRun = (Date().time - lastSuccessTaskForStory) / (1000 * 60) > 20



        // Every one-time request built below needs a connected network and a battery that is not
        // low. schedulePeriodicWork builds the same constraints for two of its requests.
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The full chain runs only when no follower or media task is pending and the last follower sync is old enough
        if (taskForFollowers == null && taskForMedia == null && canFollowersWorkerRun) {
                // All six requests carry the "AllWorkers" tag. The first three also carry
                // "MainDataWorkers" and the last three "OtherWorkers", so WorkManager can query or
                // cancel each group by tag.
                val mainRefreshUserFriendshipWorkManager = OneTimeWorkRequest.Builder(
                    RefreshUserFriendshipWorkManager::class.java
                ).setConstraints(constraints).addTag("AllWorkers").addTag(
                        "MainDataWorkers"
                    ).build()

                val mainRefreshMediaWorkManager =
                    OneTimeWorkRequest.Builder(RefreshMediaWorkManager::class.java)
                        .setConstraints(constraints).addTag("AllWorkers").addTag("MainDataWorkers")
                        .build()

                val mainRefreshStoriesWorkMananger =
                    OneTimeWorkRequest.Builder(RefreshStoriesWorkManager::class.java)
                        .setConstraints(constraints).addTag("AllWorkers").addTag("MainDataWorkers")
                        .build()

                val otherRefreshTaggedFeedsWorkMananger =
                    OneTimeWorkRequest.Builder(RefreshTaggedFeedsWorkManager::class.java)
                        .setConstraints(constraints).addTag("AllWorkers").addTag("OtherWorkers")
                        .build()

                val otherRefreshLikedFeedsWorkMananger =
                    OneTimeWorkRequest.Builder(RefreshLikedFeedsWorkManager::class.java)
                        .setConstraints(constraints).addTag("AllWorkers").addTag("OtherWorkers")
                        .build()
                val otherRefreshUserStatsWorkMananger =
                    OneTimeWorkRequest.Builder(RefreshUserStatsWorkManager::class.java)
                        .setConstraints(constraints).addTag("AllWorkers").addTag("OtherWorkers")
                        .build()

                // The ids are saved before enqueueing. A later call therefore finds the follower
                // and media ids non-null and skips the chain until their observers remove those
                // keys.
                AppServices.appStorage.storeObject(
                    "RunningTaskForMedia",
                    mainRefreshMediaWorkManager.id
                )
                AppServices.appStorage.storeObject(
                    "RunningTaskForFollowers",
                    mainRefreshUserFriendshipWorkManager.id
                )
                AppServices.appStorage.storeObject(
                    "RunningTaskForLikedFeeds",
                    otherRefreshLikedFeedsWorkMananger.id
                )
                AppServices.appStorage.storeObject(
                    "RunningTaskForTaggedFeeds",
                    otherRefreshTaggedFeedsWorkMananger.id
                )
                AppServices.appStorage.storeObject(
                    "RunningTaskForStory",
                    mainRefreshStoriesWorkMananger.id
                )
                AppServices.appStorage.storeObject(
                    "RunningTaskForStats",
                    otherRefreshUserStatsWorkMananger.id
                )

                // Sets the order friendship, then media, then stories, then the stats, liked and
                // tagged workers in parallel. Under WorkManager chaining, a failed or cancelled
                // step ends its dependents in the same state, and the observers treat those states
                // as finished.
                val workChain = WorkManager.getInstance(this).beginWith(
                    mainRefreshUserFriendshipWorkManager
                )
                workChain.then(mainRefreshMediaWorkManager).then(
                    mainRefreshStoriesWorkMananger
                )
                    .then(
                        listOf(
                            otherRefreshUserStatsWorkMananger,
                            otherRefreshLikedFeedsWorkMananger,
                            otherRefreshTaggedFeedsWorkMananger
                        )
                    ).enqueue()

                taskStatus.value = true

                // Copying the new ids into the locals lets the observation block below watch the
                // work just enqueued instead of nothing.
                taskForFollowers = mainRefreshUserFriendshipWorkManager.id
                taskForStory = mainRefreshStoriesWorkMananger.id
                taskForMedia = mainRefreshMediaWorkManager.id
                taskForLikedFeeds = otherRefreshLikedFeedsWorkMananger.id
                taskForTaggedFeeds = otherRefreshTaggedFeedsWorkMananger.id
                taskForStats = otherRefreshUserStatsWorkMananger.id


        } else {
                // This branch runs when a follower or media id is still saved, or when the last
                // follower success was within 180 minutes. Only a story refresh may start here,
                // and only if more than 20 minutes have passed since the last story load.
                if (canStoryWorkerRun) {
                    val otherRefreshStoryWorker =
                        OneTimeWorkRequest.Builder(RefreshStoriesWorkManager::class.java)
                            .setConstraints(constraints).addTag("AllWorkers").addTag("MainDataWorkers").build()
                    taskForStory = otherRefreshStoryWorker.id
                    AppServices.appStorage.storeObject(
                        "RunningTaskForStory",
                        taskForStory)
                    // Uses the unique name "OnlyStoryWorker" with REPLACE, so an unfinished
                    // story-only request under that name is cancelled and replaced by this one.
                    WorkManager.getInstance(this)
                        .enqueueUniqueWork("OnlyStoryWorker",
                            ExistingWorkPolicy.REPLACE, otherRefreshStoryWorker)
                }
        }

        // Each observer is a singleton object with no fields, so the same instance can be attached
        // to any id. Binding to this activity as lifecycle owner stops delivery when the activity
        // is destroyed.
        if (taskForFollowers != null) {
            WorkManager.getInstance(this).getWorkInfoByIdLiveData(taskForFollowers).observe(
                this,
                FollowersTaskObserver
            )
        }

        if (taskForMedia != null) {
            WorkManager.getInstance(this).getWorkInfoByIdLiveData(taskForMedia).observe(
                this,
                MediaTaskObserver
            )
        }
        if (taskForStory != null) {
            WorkManager.getInstance(this).getWorkInfoByIdLiveData(taskForStory).observe(
                this,
                StoryTaskObserver
            )
        }

        if (taskForLikedFeeds != null) {
            WorkManager.getInstance(this).getWorkInfoByIdLiveData(taskForLikedFeeds).observe(
                this,
                LikedFeedsTaskObserver
            )
        }
        if (taskForTaggedFeeds != null) {
            WorkManager.getInstance(this).getWorkInfoByIdLiveData(taskForTaggedFeeds).observe(
                this,
                TaggedFeedsTaskObserver
            )
        }
        if (taskForStats != null) {
            WorkManager.getInstance(this).getWorkInfoByIdLiveData(taskForStats).observe(
                this,
                StatsTaskObserver
            )
        }
    }

    /**
     * Builds three periodic requests and enqueues each one only when WorkManager reports no work
     * under its unique name. This keeps repeated launches from rescheduling jobs that already
     * exist.
     */
    private fun schedulePeriodicWork() {
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Array order matters: index 0 is friendship, 1 is media and 2 is the notification check,
        // and the observers below pick requests by these indexes. Each initial delay equals its
        // interval (180, 720 or 30 minutes), so the first periodic run comes one full period after
        // scheduling. Backoff is linear from 10 seconds. Only the first two requests carry network
        // and battery constraints and an "isPeriodic" input flag.
        val workPeriodicList = arrayOf(
            PeriodicWorkRequest.Builder(
                RefreshUserFriendshipWorkManager::class.java,
                180,
                TimeUnit.MINUTES
            )
                .addTag(friendshipSyncTag)
                .setConstraints(constraints).setInitialDelay(180, TimeUnit.MINUTES).setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10000,
                    TimeUnit.MILLISECONDS
                ).setInputData(Data.Builder().putBoolean("isPeriodic", true).build()).build(),
            PeriodicWorkRequest.Builder(
                RefreshMediaWorkManager::class.java,
                720,
                TimeUnit.MINUTES
            )
                .addTag(mediaSyncTag)
                .setConstraints(constraints).setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10000,
                    TimeUnit.MILLISECONDS
                )
                .setInitialDelay(720, TimeUnit.MINUTES)
                .setInputData(Data.Builder().putBoolean("isPeriodic", true).build()).build(),
            PeriodicWorkRequest.Builder(
                CheckUserNotificationsWorkManager::class.java,
                30, TimeUnit.MINUTES
            ).addTag(notifCheckTag)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .setInitialDelay(30, TimeUnit.MINUTES).build()

        )

            // The LiveData emits the current list of work infos for the name. An empty list
            // triggers the enqueue. Once the work is enqueued the list is no longer empty, so
            // later emissions do nothing.
            WorkManager.getInstance(this)
                .getWorkInfosForUniqueWorkLiveData(friendshipSyncTag)
                .observe(this, Observer {
                    if (it != null) {
                        if (it.size == 0) {
                            WorkManager.getInstance(this@MainActivity)
                                .enqueueUniquePeriodicWork(
                                    friendshipSyncTag, ExistingPeriodicWorkPolicy
                                        .REPLACE, workPeriodicList[0]
                                )

                        }
                    }
                })

            WorkManager.getInstance(this)
                .getWorkInfosForUniqueWorkLiveData(mediaSyncTag)
                .observe(this, Observer {
                    if (it != null) {
                        if (it.size == 0) {
                            WorkManager.getInstance(this@MainActivity)
                                .enqueueUniquePeriodicWork(
                                    mediaSyncTag, ExistingPeriodicWorkPolicy
                                        .REPLACE, workPeriodicList[1]
                                )
                        }
                    }
                })

            WorkManager.getInstance(this)
                .getWorkInfosForUniqueWorkLiveData(notifCheckTag)
                .observe(this, androidx.lifecycle.Observer {
                    if (it != null) {
                        if (it.size == 0) {
                            WorkManager.getInstance(this@MainActivity)
                                .enqueueUniquePeriodicWork(
                                    notifCheckTag, ExistingPeriodicWorkPolicy
                                        .REPLACE, workPeriodicList[2]
                                )
                        }
                    }
                })
        }




    /**
     * Creates one navigation graph per bottom tab and lets NavigationHelper.setup attach them to
     * the container. onCreate calls this only without saved state, and onRestoreInstanceState
     * calls it when state exists, so it runs once per activity creation either way.
     */
    private fun setupNavigation() {
        val mBottomNavigationView: BottomNavigationView = findViewById(R.id.bottom_nav)

        val navGraphIds = listOf(
            R.navigation.nav_main,
            R.navigation.nav_engagement,
            R.navigation.nav_media,
            R.navigation.nav_story
        )

        // Setup the bottom navigation view with a list of navigation graphs
        navController = NavigationHelper.setup(
            mBottomNavigationView,
            navGraphIds,
            supportFragmentManager,
            R.id.nav_host_container, intent
        )
    }

    /**
     * Writes userId, userName and rate with set, which replaces the whole document for that user.
     * The store opens from the completion listener, which fires whether or not the write
     * succeeded. A rate of 4 or 5 opens it, and a rate of 3 does not.
     */
    override fun onRatingSubmitted(rate: Int) {
        val ratingHash = hashMapOf(
            "userId" to currentUser?.userId,
            "userName" to currentUser?.userName,
            "rate" to rate
        )

        firestoreDB.collection("app_feedback").document(currentUser?.userId.toString())
            .set(ratingHash).addOnCompleteListener {
                if (rate >= 4)
                    openPlayStore()
            }
    }

    /**
     * The negative and neutral buttons trigger no action in this activity.
     */
    override fun onNegativeButtonClicked() {}

    override fun onNeutralButtonClicked() {}

    /**
     * Same write as onRatingSubmitted plus the comment text. Because it targets the same document
     * id, a later submission replaces any earlier feedback from that user.
     */
    override fun onPositiveButtonClicked(rate: Int, comment: String) {
        val ratingHash = hashMapOf(
            "userId" to currentUser?.userId, "userName" to currentUser?.userName,
            "rate" to rate, "comment" to comment
        )

        firestoreDB.collection("app_feedback").document(currentUser?.userId.toString())
            .set(ratingHash).addOnCompleteListener {
                if (rate >= 4)
                    openPlayStore()
            }
    }

    /**
     * Only request code 4002 is handled. Null data logs and returns before the result code is
     * checked. With RESULT_OK, a purchase result of 0 posts "on_item_purchased" on the event bus,
     * 60000 shows the cancel toast and any other value shows the fail toast. A result code other
     * than OK always shows the cancel toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i("HuaweiInAppPurchase", "onActivityResult")
        when (requestCode) {
            4002 -> {
                if (data == null) {
                    Log.e("HuaweiInAppPurchase", "data is null")
                    return
                }
                if (resultCode == Activity.RESULT_OK) {
                    val purchaseResult =
                        App.huaweiBillingRepository.checkPurchaseResult(this, data)
                    if (purchaseResult == 0) {
                        event.bus.core.EventBus.post("on_item_purchased", event.bus.core.Event(false, IdMarker()))
                    } else if (60000 == purchaseResult) {
                        Toast.makeText(this, R.string.purchase_dialog_cancel, Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        Toast.makeText(this, R.string.purchase_dialog_fail, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, R.string.purchase_dialog_cancel, Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
            }
        }
    }

    /**
     * The order is: content view, navigation, rating dialog, ad, update check, then sync. An
     * update alert returns early, so the open-time store, the nav-change observer, periodic
     * scheduling and the sync workers are all skipped on that path.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        if (savedInstanceState == null) {
            setupNavigation()
        }

        // monitor and showRateDialogIfMeetsConditions are each called on a separately built dialog
        // instance.
        buildRatingDialog()?.monitor()
        buildRatingDialog()?.showRateDialogIfMeetsConditions()

        // The banner loads only when "IS_USER_PREMIUM" is stored as false or is absent, since
        // false is the default.
        if (!AppServices.appStorage.getBoolean("IS_USER_PREMIUM", false)) {
            findViewById<SmartAdBanner>(ViewIds.ads_bannerview).loadAd()
        }

        // Type 0, the default, shows no prompt. Type 1 shows a forced-update alert, and type 2
        // shows an optional alert once per version.
        val updateType =
            AppServices.appStorage.getInt("UPDATE_AVAILABLE_TYPE", 0)

        val updateVersion =
            AppServices.appStorage.getInt("UPDATE_AVAILABLE_VERSION", 0)

        val playStoreUrl = AppServices.appStorage.getString("playStoreUrl", packageName)

        // getInt returns a nullable value here, so the type is null-checked before it is compared
        // with 1 or 2.
        if (updateType != null) {
            if (updateType == 1) {
                val alertMessage =
                    getString(
                        R.string.force_update_message,
                    )

                // The forced alert offers one button, and the type key is removed only when that
                // button is pressed. If the app closes any other way, the alert appears again on
                // the next launch and still blocks sync.
                showAlert(alertMessage, "UPDATE", {
                    AppServices.appStorage.remove("UPDATE_AVAILABLE_TYPE")

                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=${playStoreUrl}")
                            )
                        )
                    } catch (e: Exception) {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,

                                Uri.parse("https://play.google.com/store/apps/details?id=${playStoreUrl}")
                            )
                        )
                    }
                    // After opening the store, the dialog is dismissed and the activity finishes,
                    // so the user returns to the store rather than to this screen.
                    it.dismiss()
                    this@MainActivity.finish()
                }, null, null)
                return
            } else if (updateType == 2) {
                // Shows the prompt once per version. Example: with a stored version of 57 and a
                // warned value of 56, the prompt shows and stores 57. On the next launch both are
                // 57, so onCreate continues past this block.
                val warnedVersion = AppServices.appStorage.getInt("UPDATE_WARNED", 0)
                if (warnedVersion != updateVersion) {
                    // The warned version and the removed type key are saved before the alert is
                    // shown, so they count even if the user never presses a button.
                    AppServices.appStorage.storeInt("UPDATE_WARNED", updateVersion ?: 0)

                    AppServices.appStorage.remove("UPDATE_AVAILABLE_TYPE")
                    val alertMessage =
                        getString(
                            R.string.update_message,
                        )

                    showAlert(alertMessage, "UPDATE", {

                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=${playStoreUrl}")
                                )
                            )
                        } catch (e: Exception) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,

                                    Uri.parse("https://play.google.com/store/apps/details?id=${playStoreUrl}")
                                )
                            )
                        }
                        it.dismiss()
                        this@MainActivity.finish()
                    }, "NOT NOW", {

                        // "NOT NOW" dismisses the dialog and starts only the one-time sync
                        // workers. Periodic scheduling and the rest of onCreate do not run on this
                        // path.
                        AppServices.appStorage.remove("UPDATE_AVAILABLE_TYPE")

                        it.dismiss()

                        startSyncWorkers()
                    })
                    return
                }
            }
        }

        // Stores a Date object, reached only when no update alert returned early.
        AppServices.appStorage.storeObject("AppLastOpenTime", Date())

        // Each nav-change event is passed through event.handle, and showAdThenRun gets an empty
        // block, so no action follows the ad call here.
        event.bus.core.EventBus.observe("onNavChange", this, Observer { event ->
            event.handle {
                showAdThenRun {
                }
            }
        })

        // Periodic jobs are checked before the one-time sync, and both use WorkManager bound to
        // this activity's lifecycle.
        schedulePeriodicWork()

        startSyncWorkers()
    }

    /**
     * Runs after onCreate only when saved state exists, and completes the navigation setup that
     * onCreate skipped in that case.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        setupNavigation()
    }

    override fun onSupportNavigateUp(): Boolean {
        return navController?.value?.navigateUp() ?: false
    }

    /**
     * On SUCCEEDED, FAILED or CANCELLED it removes the saved follower id, which lets
     * startSyncWorkers build a new chain. On success only, it stores the current time in
     * milliseconds as text under the "<userId>_LastSuccessFollowerTask" key that the 180-minute
     * check reads.
     */
    private object FollowersTaskObserver : Observer<WorkInfo> {

        override fun onChanged(workInfo: WorkInfo?) {
            try {
                if (workInfo != null &&
                    (
                            workInfo.state == WorkInfo.State.SUCCEEDED ||
                                    workInfo.state == WorkInfo.State.FAILED ||
                                    workInfo.state == WorkInfo.State.CANCELLED
                            )
                ) {
                    AppServices.appStorage.remove("RunningTaskForFollowers")
                    Log.d("RunningTaskForFollowers", "OKOK")
                    if (workInfo.state == WorkInfo.State.SUCCEEDED)
                        AppServices.appStorage.storeString(
                            BaseActivity.currentUser?.userId.toString() + "_LastSuccessFollowerTask",
                            Date().time.toString()
                        )
                }

                // A null workInfo throws at !!, and the empty catch ends the call with no further
                // effect. Failed and cancelled states are also logged to Crashlytics with the key
                // name.
                if (workInfo!!.state == WorkInfo.State.FAILED || workInfo.state == WorkInfo.State.CANCELLED) {
                    FirebaseCrashlytics.getInstance()
                        .log(
                            "RunningTaskForFollowers" + ", " + workInfo.state
                        )
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Clears the saved media id when the work ends in any of the three end states. It also writes
     * the current time to the follower success key for each of those states, not only for success.
     */
    private object MediaTaskObserver : Observer<WorkInfo> {
        override fun onChanged(workInfo: WorkInfo?) {
            try {
                if (workInfo != null &&
                    (
                            workInfo.state == WorkInfo.State.SUCCEEDED ||
                                    workInfo.state == WorkInfo.State.FAILED ||
                                    workInfo.state == WorkInfo.State.CANCELLED
                            )
                ) {
                    AppServices.appStorage.remove("RunningTaskForMedia")
                    Log.d("RunningTaskForMedia", "OKOK")
                    AppServices.appStorage.storeString(
                        BaseActivity.currentUser?.userId.toString() + "_LastSuccessFollowerTask",
                        Date().time.toString()
                    )
                }

                if (workInfo!!.state == WorkInfo.State.FAILED || workInfo.state == WorkInfo.State.CANCELLED) {
                    FirebaseCrashlytics.getInstance()
                        .log(
                            "RunningTaskForMedia" + ", " + workInfo.state
                        )
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Only clears the saved story id. The story load-time key read by the 20-minute check is not
     * written here.
     */
    private object StoryTaskObserver : Observer<WorkInfo> {
        override fun onChanged(workInfo: WorkInfo?) {
            try {
                if (workInfo != null &&
                    (
                            workInfo.state == WorkInfo.State.SUCCEEDED ||
                                    workInfo.state == WorkInfo.State.FAILED ||
                                    workInfo.state == WorkInfo.State.CANCELLED
                            )
                ) {
                    AppServices.appStorage.remove("RunningTaskForStory")
                    Log.d("RunningTaskForStory", "OKOK")
                }

                if (workInfo!!.state == WorkInfo.State.FAILED || workInfo.state == WorkInfo.State.CANCELLED) {
                    FirebaseCrashlytics.getInstance()
                        .log(
                            "RunningTaskForStory" + ", " + workInfo.state
                        )

                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Clears the liked-feeds id on any end state so the key does not stay set after the chain
     * finishes.
     */
    private object LikedFeedsTaskObserver : Observer<WorkInfo> {
        override fun onChanged(workInfo: WorkInfo?) {
            try {
                if (workInfo != null &&
                    (
                            workInfo.state == WorkInfo.State.SUCCEEDED ||
                                    workInfo.state == WorkInfo.State.FAILED ||
                                    workInfo.state == WorkInfo.State.CANCELLED
                            )
                ) {
                    AppServices.appStorage.remove("RunningTaskForLikedFeeds")
                    Log.d("WorkerLiked", "OKOK")
                }

                if (workInfo!!.state == WorkInfo.State.FAILED || workInfo.state == WorkInfo.State.CANCELLED) {
                    FirebaseCrashlytics.getInstance()
                        .log(
                            "RunningTaskForLikedFeeds" + ", " + workInfo.state


                        )
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Clears the tagged-feeds id on any end state, following the same pattern as the liked-feeds
     * observer.
     */
    private object TaggedFeedsTaskObserver : Observer<WorkInfo> {
        override fun onChanged(workInfo: WorkInfo?) {
            try {
                if (workInfo != null &&
                    (
                            workInfo.state == WorkInfo.State.SUCCEEDED ||
                                    workInfo.state == WorkInfo.State.FAILED ||
                                    workInfo.state == WorkInfo.State.CANCELLED
                            )
                ) {
                    AppServices.appStorage.remove("RunningTaskForTaggedFeeds")
                    Log.d("WorkerTagged", "OKOK")
                }

                if (workInfo!!.state == WorkInfo.State.FAILED || workInfo.state == WorkInfo.State.CANCELLED) {
                    FirebaseCrashlytics.getInstance()
                        .log(
                            "RunningTaskForTaggedFeeds" + ", " + workInfo.state


                        )
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Besides clearing its key, it sets StoriesFragment.loadingState to false on any end state.
     * Stats is one of the three workers that run in parallel at the end of the chain.
     */
    private object StatsTaskObserver : Observer<WorkInfo> {
        override fun onChanged(workInfo: WorkInfo?) {
            try {
                if (workInfo != null &&
                    (
                            workInfo.state == WorkInfo.State.SUCCEEDED ||
                                    workInfo.state == WorkInfo.State.FAILED ||
                                    workInfo.state == WorkInfo.State.CANCELLED
                            )
                ) {
                    AppServices.appStorage.remove("RunningTaskForStats")
                    Log.d("RunningTaskForStats", "OKOK")
                    StoriesFragment.loadingState.value = false
                }

                if (workInfo!!.state == WorkInfo.State.FAILED || workInfo.state == WorkInfo.State.CANCELLED) {
                    FirebaseCrashlytics.getInstance()
                        .log(
                            "RunningTaskForStats" + ", " + workInfo.state

                        )

                }
            } catch (e: Exception) {
            }
        }
    }

}
