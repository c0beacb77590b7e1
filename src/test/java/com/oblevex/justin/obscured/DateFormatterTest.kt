/*
 * Checks DateFormatter on one instant built through DateConverter, with the en-US qualifier fixing
 * the short date form. Time output follows the system TIME_12_24 setting, so each time assertion
 * first writes that setting, and a null date gives a dash.
 */
package com.oblevex.justin.obscured

import android.app.Application
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Calendar

/** Key validity dates as the list and the details screen write them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "en-rUS")
class DateFormatterTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun writesDatesAndTimesAsThePhoneIsSet() {
        val date = DateConverter.convert(Calendar.getInstance().apply { set(2025, Calendar.JANUARY, 2, 14, 5) }.time)
        assertEquals("1/2/25", DateFormatter.formatDate(app, date))
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
        assertEquals("14:05", DateFormatter.formatTime(app, date))
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "12")
        // In 12-hour form 14:05 becomes 2:05, and only the start is compared, so whatever follows
        // the minutes is left open.
        assertTrue(DateFormatter.formatTime(app, date).startsWith("2:05"))
        assertEquals("-", DateFormatter.formatDate(app, null))
    }
}
