package com.oblevex.justin.obscured

import android.content.Context
import android.text.format.DateFormat
import java.util.Calendar

/**
 * Writes a key's validity dates and times as the phone's settings ask: its locale's date order
 * and its 12- or 24-hour clock. A missing value is written "-".
 */
object DateFormatter {

    fun formatDate(context: Context, calendar: Calendar?): String =
        calendar?.let { format(DateFormat.getDateFormat(context), it) } ?: "-"

    fun formatTime(context: Context, calendar: Calendar?): String =
        calendar?.let { format(DateFormat.getTimeFormat(context), it) } ?: "-"

    private fun format(format: java.text.DateFormat, calendar: Calendar): String {
        format.timeZone = calendar.timeZone
        return format.format(calendar.time)
    }
}
