package com.oblevex.justin.obscured

import java.util.Calendar
import java.util.Date

/**
 * Turns a key's validity date into the calendar the screens show it in.
 */
object DateConverter {

    /** [date] as a calendar in the phone's time zone. */
    fun convert(date: Date): Calendar = Calendar.getInstance().apply { time = date }
}
