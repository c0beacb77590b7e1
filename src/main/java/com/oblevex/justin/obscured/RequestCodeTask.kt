package com.oblevex.justin.obscured

import android.app.Activity
import android.os.AsyncTask
import com.oblevex.justin.models.SaltoHttpError

/**
 * Asks the service to send the activation code by SMS again: registers [phoneNumber] once more
 * through [KeyManager.registerDevice] off the main thread. The result is null when the SMS was
 * sent, else the service's error.
 */
open class RequestCodeTask(
    activity: Activity,
    private val phoneNumber: String,
    private val networkManager: KeyManager,
    prefUtils: AppPreferences,
) : AsyncTask<Void, Void, SaltoHttpError?>() {

    private val context = activity.applicationContext

    override fun doInBackground(vararg params: Void?): SaltoHttpError? =
        networkManager.registerDevice(context, phoneNumber)
}
