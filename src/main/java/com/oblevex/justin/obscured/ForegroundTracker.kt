package com.oblevex.justin.obscured

import android.app.Activity

/**
 * Notes in the app's log each screen that comes to the foreground, so a sent log shows the way
 * the user went.
 */
object ForegroundTracker {

    private val logger: LogWriter = LogWriterFactory.getLogger(ForegroundTracker::class.java)

    fun onActivityResumed(activity: Activity) {
        logger.debug("Foreground: " + activity.javaClass.simpleName)
    }
}
