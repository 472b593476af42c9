/*
 * Posts plain text notifications on one channel, creating that channel on every call before
 * posting. Tapping a notification fires a launcher intent limited to this package, wrapped in an
 * immutable PendingIntent.
 */
package com.veltanex.profile.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.veltanex.profile.R

object NotificationHelper {
    private const val CHANNEL_ID = "insights"

    /**
     * Posts a notification on the app's channel (created when missing); a tap opens the app and
     * removes the notification. Each call posts a new one.
     */
    fun show(context: Context, title: String, message: String) {
        val manager = NotificationManagerCompat.from(context)
        // Runs on every call. Creating a channel that already exists leaves its importance as it
        // was.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.app_name))
                .build()
        )

        // Resolves to this package's launcher activity. NEW_TASK is needed because the intent may
        // be started from outside an activity.
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 and an equal intent each time, so every notification shares one
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // The id is the low 32 bits of the current time in milliseconds, so calls made in
        // different milliseconds get different ids.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
