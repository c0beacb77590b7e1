package com.oblevex.justin.obscured

import android.content.Context
import android.os.Build

/**
 * The line logged at start-up: the app, its version and the device it runs on.
 */
object LogMessageFormatter {

    fun format(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return "Starting ${context.packageName} ${info.versionName} (${info.longVersionCode}) " +
            "on Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}"
    }
}
