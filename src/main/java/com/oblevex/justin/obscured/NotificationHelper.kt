package com.oblevex.justin.obscured

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.oblevex.justin.R

/**
 * The notification shown while the phone looks for a lock to open.
 */
object NotificationHelper {

    /** As long as the opening dialog waits for a lock; the notification then goes away. */
    private const val SEARCH_TIMEOUT_MS = 10_000L

    /**
     * Shows "Searching for the lock…" under [notificationId] on the app's channel, replacing the
     * one of an earlier press.
     */
    fun showNotification(context: Context, notificationId: Int) {
        val notification = NotificationCompat.Builder(context, LoggingInitializer.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.installation_details_activity_searching))
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setTimeoutAfter(SEARCH_TIMEOUT_MS)
            .build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId, notification)
    }
}
