package com.oblevex.justin.obscured

import android.os.SystemClock

/**
 * Process-wide stopwatch for the logs of a BLE opening: [start] sets it going, and
 * [getElapsedSeconds] reads the seconds since then.
 */
internal object ElapsedClock {

    @Volatile
    private var startedAt = SystemClock.elapsedRealtime()

    fun start() {
        startedAt = SystemClock.elapsedRealtime()
    }

    fun getElapsedSeconds(): Double = (SystemClock.elapsedRealtime() - startedAt) / 1000.0
}
