/*
 * Points FileLogWriter at the log file and registers the notification channel once, at start-up,
 * and then posts toasts, alerts and notifications. On Android 8 and later, showNotification and
 * NotificationHelper post to the channel that init creates, so init has to run before either of
 * them.
 */
package com.oblevex.justin.obscured

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.text.method.LinkMovementMethod
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import com.oblevex.justin.R
import java.io.File

/**
 * Sets up the app's log file and notification channel, and shows the app's toasts, alerts and
 * notifications.
 */
object LoggingInitializer {

    /**
     * NotificationHelper posts to this id too, so renaming it sends both kinds of notification to
     * a channel that init never creates.
     */
    internal const val CHANNEL_ID = "messages"

    /** The log file that [FileLogWriter] writes and LogSender shares. */
    fun logFile(context: Context): File = File(File(context.filesDir, "logs"), "app.log")

    fun init(context: Context) {
        val file = logFile(context)
        // Creates the logs directory before the writer opens app.log; an existing directory is
        // left as it is.
        file.parentFile?.mkdirs()
        FileLogWriter.file = file
        // Channels exist only from Android 8; creating one again with the same id keeps the
        // channel and only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }

    fun showToast(context: Context, @StringRes message: Int, duration: Int) {
        showMessage(context, context.getString(message), duration)
    }

    /** Any duration other than [Toast.LENGTH_LONG] shows a short toast. */
    fun showMessage(context: Context, message: String, duration: Int = Toast.LENGTH_LONG) {
        Toast.makeText(context, message, duration).show()
    }

    /** An alert with an OK button; links in the message can be followed. */
    fun showAlert(context: Context, title: String, message: CharSequence) {
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
        // The message view exists only once the dialog is shown, which is why this comes after
        // show(); the safe call skips a dialog without it.
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }

    fun showNotification(
        context: Context,
        notificationId: Int,
        title: String,
        message: String,
        intent: PendingIntent
    ) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting again with the same id replaces the earlier notification; auto-cancel removes it
        // when tapped.
        manager.notify(notificationId, notification)
    }
}
