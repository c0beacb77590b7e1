package com.oblevex.justin.obscured

import android.content.Context
import android.os.SystemClock

/**
 * Pauses the calling thread.
 */
object ThreadUtils {

    /** Blocks the calling thread for [millis] ms, so what follows the call happens that much later. */
    @Suppress("UNUSED_PARAMETER")
    fun delay(context: Context, millis: Long) {
        SystemClock.sleep(millis)
    }
}
