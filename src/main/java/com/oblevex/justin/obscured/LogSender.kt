package com.oblevex.justin.obscured

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import com.oblevex.justin.R

/**
 * Sends the app's log file ([LoggingInitializer.logFile]) with whichever app the user picks in
 * the share chooser. The file is handed over as a content URI of the app's FileProvider.
 */
object LogSender {

    private val logger: LogWriter = LogWriterFactory.getLogger(LogSender::class.java)

    fun sendLog(activity: Activity) {
        val file = LoggingInitializer.logFile(activity)
        logger.info("Sending the log file (" + file.length() + " bytes)")
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".logs", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(send, null))
    }
}
