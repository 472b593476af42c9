/*
 * Runs as a background coroutine worker that shows at most one local notification per run, and
 * only when the app-wide state flag is false and the local time is between 10:00 and 22:00. It
 * reads stored notifications and stalker candidates from the repository, then picks the first case
 * that applies in a fixed order: unseen profile viewer, blocked, lost followers, new followers,
 * then a nudge if the app has not been opened for over a day. Timestamps kept in app storage
 * throttle repeats.
 */
package com.veltanex.profile.workmanager

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.veltanex.profile.App
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.utils.NotificationHelper
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.enums.NotificationTypes
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class CheckUserNotificationsWorkManager(
    val appContext: Context,
    workParams: WorkerParameters
) : CoroutineWorker(appContext, workParams) {

    private val repository = InstalibSDK.repository
    
    // True between 10:00 and 22:00 of the current day
    private fun isWithinTimeWindow(): Boolean {
        val calendar = Calendar.getInstance()

        calendar.set(Calendar.HOUR_OF_DAY, 10)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val timeWindowStart = calendar.timeInMillis

        // Adding 12 hours to the 10:00 start gives 22:00 the same day; both ends of the range are
        // inclusive, so exactly 22:00:00.000 still counts as inside.
        calendar.add(Calendar.HOUR_OF_DAY, 12)
        val timeWindowEnd = calendar.timeInMillis

        val currentTimeMillis = Calendar.getInstance().timeInMillis

        return currentTimeMillis in timeWindowStart..timeWindowEnd
    }

    /**
     * Reads the app-wide state flag; doWork proceeds only when this returns false.
     */
    private fun isLifecycleActive(): Boolean {
        return App.INSTANCE.currentState
    }

    override suspend fun doWork(): Result =
        coroutineScope {
            Log.d("WorkManagerLog", "CheckUserNotificationsWorkManager")

            // Both conditions are checked before any repository call, so when either fails the
            // worker does nothing and still reports success.
            if (!isLifecycleActive() && isWithinTimeWindow()) {
                val jobs = async {
                    val notifications = repository.getNotifications()

                    // These three lists split the one fetched notification set by type, and each
                    // drives one of the follower branches below.
                    val blockedList = notifications.filter { it.type == NotificationTypes.BLOKCED_FOLLOWERS }
                    val newFollowerList = notifications.filter { it.type == NotificationTypes.NEW_FOLLOWERS }
                    val unfollowerList = notifications.filter { it.type == NotificationTypes.LOST_FOLLOWERS }
                    val stalkList = repository.getStalkerCandidates()
                    // A viewer alert is pending when any stalker candidate is not yet marked seen;
                    // an empty list gives false.
                    val newStalk = stalkList.any { !it.stalkerCandidateEntityModel.isSeen }


                    // Both values come from the same storage key, which every branch below except
                    // the nudge rewrites after showing a notification, so any such alert restarts
                    // both throttle windows.
                    val lastStalkerNotification =
                        AppServices.appStorage.getObject("LastStalkerNotificationTime", Date::class.java, null)
                    val lastStalkerNotificationTime =
                        AppServices.appStorage.getObject("LastStalkerNotificationTime", Date::class.java, null)

                    val hasStalkNotificationInLast8Hour =
                        if (lastStalkerNotification != null) {
                            val différence = Date().time - lastStalkerNotification.time
                            // Integer division truncates to whole minutes: a notification 479
                            // minutes 59 seconds ago gives 479, within the 480-minute limit, so
                            // the viewer alert is held back.
                            val différenceEnminutes = différence / (1000 * 60)
                            différenceEnminutes <= 60 * 8
                        } else {
                            false
                        } || !isWithinTimeWindow()

                    // Same elapsed-minutes test with a 120-minute limit: a notification 90 minutes
                    // ago gives 90 <= 120, which suppresses the three follower branches; with no
                    // stored time it is false.
                    val hasNotificationInLast2Hour =
                        if (lastStalkerNotificationTime != null) {
                            val différence = Date().time - lastStalkerNotificationTime.time
                            val différenceEnminutes = différence / (1000 * 60)
                            différenceEnminutes <= 60 * 2
                        } else {
                            false
                        }

                    // Branches are tried in priority order and each is reached only if every
                    // branch above did not fire.
                    if (newStalk && !hasStalkNotificationInLast8Hour) {
                        AppServices.appStorage.storeObject("LastStalkerNotificationTime", Date())
                        NotificationHelper.show(
                            applicationContext,
                            appContext.getString(R.string.notification_title_new_profile_viewer),
                            appContext.getString(R.string.notification_subtitle_new_profile_viewer),
                        )
                    } else {
                        if (blockedList.isNotEmpty() && !hasNotificationInLast2Hour) {
                            // Removing this type before showing keeps the next run from announcing
                            // the same blocked entries again.
                            repository.deleteNotification(NotificationTypes.BLOKCED_FOLLOWERS)

                            NotificationHelper.show(
                                applicationContext,
                                appContext.getString(R.string.notification_blocked_you_title),
                                appContext.getString(R.string.notification_blocked_you_subtitle),
                            )

                            AppServices.appStorage.storeObject(
                                "LastStalkerNotificationTime",
                                Date(),
                            )
                        } else {
                            if (unfollowerList.isNotEmpty() && !hasNotificationInLast2Hour) {
                                repository.deleteNotification(NotificationTypes.LOST_FOLLOWERS)
                                NotificationHelper.show(
                                    applicationContext,
                                    appContext.getString(R.string.notification_stopped_following_you_title),
                                    appContext.getString(R.string.notification_stopped_following_you_subtitle),
                                )

                                AppServices.appStorage.storeObject(
                                    "LastStalkerNotificationTime",
                                    Date(),
                                )
                            } else {
                                if (newFollowerList.isNotEmpty() && !hasNotificationInLast2Hour) {
                                    repository.deleteNotification(NotificationTypes.NEW_FOLLOWERS)
                                    NotificationHelper.show(
                                        applicationContext,
                                        appContext.getString(R.string.notification_started_following_you_title),
                                        appContext.getString(R.string.notification_started_following_you_subtitle),
                                    )
                                    AppServices.appStorage.storeObject(
                                        "LastStalkerNotificationTime",
                                        Date(),
                                    )
                                } else {
                                    // Fallback nudge; with no stored last-open time it never
                                    // fires.
                                    val lastOpenTime = AppServices.appStorage.getObject("AppLastOpenTime", Date::class.java, null)
                                    if (lastOpenTime!=null){
                                        val millisDifference = Date().time - lastOpenTime.time
                                        val minutesDifference = millisDifference / (1000 * 60)

                                        // 1440 minutes is 24 hours, so the app must be unopened
                                        // for more than a full day; storing the current time below
                                        // makes the next nudge wait another day.
                                        if (minutesDifference > 1440) {
                                            if (isWithinTimeWindow()) {
                                                AppServices.appStorage.storeObject("AppLastOpenTime", Date())
                                                NotificationHelper.show(
                                                    applicationContext,
                                                    appContext.getString(R.string.notification_title_come_on),
                                                    appContext.getString(R.string.notification_subtitle_comne_on),
                                                )
                                            }
                                        }
                                    }


                                }
                            }
                        }
                    }
                }
                // Awaiting at once keeps doWork suspended until the branch logic finishes, and
                // rethrows any exception raised inside it.
                jobs.await()
            }

            // Success is returned whether or not a notification was shown.
            Result.success()
        }
}
