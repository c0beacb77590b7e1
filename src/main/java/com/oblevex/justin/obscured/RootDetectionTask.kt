package com.oblevex.justin.obscured

import android.app.Activity
import android.content.Context
import android.os.AsyncTask

/**
 * Runs [RootChecker.check] off the main thread; when [onPostExecute] runs, [RootChecker.isRooted]
 * holds the answer. The splash screen extends it to act on that answer with its own storage and
 * preferences, which it passes here too; detection needs neither.
 */
open class RootDetectionTask(
    activity: Activity,
    @Suppress("UNUSED_PARAMETER") storageManager: RealmDataManager,
    @Suppress("UNUSED_PARAMETER") prefUtils: AppPreferences
) : AsyncTask<Void, Void, Void>() {

    private val context: Context = activity.applicationContext

    override fun doInBackground(vararg params: Void?): Void? {
        RootChecker.check(context)
        return null
    }
}
