/*
 * Checks HelpLauncher.linkify, which returns a string resource as Spanned text with a URLSpan over
 * a label, and openUrl, which starts a view activity for a URL. Each screen text paired with its
 * URL and label must carry exactly one span, pointing at the URL and covering the label's text,
 * while the last pairing must yield no span.
 */
package com.oblevex.justin.obscured

import android.app.Application
import android.content.Intent
import android.text.Spanned
import android.text.style.URLSpan
import com.oblevex.justin.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Legal and help links. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HelpLauncherTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun eachScreenTextLinksItsLabelToItsUrl() {
        // The texts, URLs and labels the screens pass
        listOf(
            R.string.legal_eula_content to (R.string.legal_link_eula pairOf R.string.legal_eula),
            R.string.legal_privacy_policy_content to (R.string.legal_link_privacy_policy pairOf R.string.legal_privacy_policy),
            R.string.verify_activity_device_without_digitalkeys_subtitle to (R.string.no_key_assigned_link pairOf R.string.more_info),
            R.string.updates_eula_content to (R.string.legal_link_eula pairOf R.string.updates_eula_new_eula),
            R.string.legal_cookies_content to (R.string.legal_link_cookies_policy pairOf R.string.legal_cookies_policy)
        ).forEach { (text, link) ->
            val linked = HelpLauncher.linkify(app, text, link) as Spanned
            // single() fails the test when a text yields no span or more than one.
            val span = linked.getSpans(0, linked.length, URLSpan::class.java).single()
            assertEquals(app.getString(link.first), span.url)
            assertEquals(app.getString(link.second), linked.substring(linked.getSpanStart(span), linked.getSpanEnd(span)))
        }
        // The EULA text with the more_info label and the help_link URL gets no link at all.
        val unlinked = HelpLauncher.linkify(app, R.string.legal_eula_content, R.string.help_link pairOf R.string.more_info) as Spanned
        assertEquals(0, unlinked.getSpans(0, unlinked.length, URLSpan::class.java).size)
    }

    @Test
    fun opensTheUrlInTheBrowser() {
        val url = app.getString(R.string.help_link)
        HelpLauncher.openUrl(app, url)
        // Robolectric records started activities on the application shadow, and
        // nextStartedActivity returns the one openUrl launched.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }
}
