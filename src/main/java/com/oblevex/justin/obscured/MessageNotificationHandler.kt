/*
 * Shows a message push notification. The notification is first saved as the system announcement in
 * preferences, then displayed with a tap action that opens InstallationListActivity. The saved
 * announcement is cleared only after the notification is displayed, so one with a blank or missing
 * title or body is never shown and stays saved.
 */
package com.oblevex.justin.obscured

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.oblevex.justin.SaltoBaseApplication
import com.oblevex.justin.fcm.model.Notification
import com.oblevex.justin.ui.InstallationListActivity

/**
 * Handler for message notifications.
 */
class MessageNotificationHandler : NotificationHandler() {

    val notificationId = 170000

    override fun showNotification(context: Context, notification: Notification) {
        getPrefUtils(context).setSystemAnnouncement(context, notification)
        showMessageNotification(context, notification)
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means a later call with a matching intent updates
     * the existing PendingIntent's extras instead of creating a new one.
     */
    fun createPendingIntent(context: Context, intent: Intent): PendingIntent {
        // FLAG_IMMUTABLE is added from SDK 31 on.
        val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getActivity(context, 0, intent, pendingIntentFlags)
    }

    fun getPrefUtils(context: Context): AppPreferences {
        // The cast requires the application context; passing any other Context throws
        // ClassCastException.
        return (context as SaltoBaseApplication).component.environment.prefUtils()
    }

    fun showMessageNotification(context: Context, notification: Notification) {
        if (!notification.title.isNullOrBlank() && !notification.body.isNullOrBlank()) {
            // CLEAR_TOP with SINGLE_TOP reuses an existing InstallationListActivity on top instead
            // of stacking another.
            val intent = Intent(context, InstallationListActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            log().debug("Displaying message notification: $notification")
            LoggingInitializer.showNotification(
                context = context,
                notificationId = notificationId,
                title = notification.title!!,
                message = notification.body!!,
                intent = createPendingIntent(context, intent)
            )
            // Remove reported notification from the local storage
            getPrefUtils(context).setSystemAnnouncement(context, null)
        }
    }
}
