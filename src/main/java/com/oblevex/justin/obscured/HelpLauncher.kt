package com.oblevex.justin.obscured

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan
import androidx.annotation.StringRes

/**
 * Opens help and legal pages in the browser, and makes the texts that name them link to them.
 */
object HelpLauncher {

    private val logger: LogWriter = LogWriterFactory.getLogger(HelpLauncher::class.java)

    /**
     * The text [textRes] with its first occurrence of the label (`link.second`, a string
     * resource) made a link to the URL `link.first` (a string resource). A text without the label
     * comes back unlinked. The view showing it needs a LinkMovementMethod for the link to work.
     */
    fun linkify(context: Context, @StringRes textRes: Int, link: Pair<Int, Int>): CharSequence {
        val text = SpannableString(context.getString(textRes))
        val label = context.getString(link.second)
        val start = text.indexOf(label)
        if (label.isNotEmpty() && start >= 0) {
            text.setSpan(URLSpan(context.getString(link.first)), start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    /** Shows [url] in the browser; without an app that can, it is only logged. */
    fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            logger.warn("No app can open $url")
        }
    }
}
