package com.oblevex.justin.obscured

import android.app.Activity
import android.content.pm.PackageManager
import com.oblevex.justinmobile.sdk.hce.JustinHceService

/**
 * The [HceManager] of an app whose result callback takes results only; its companion turns the
 * HCE service on and sets whether an opening needs the device unlocked.
 */
class HceServiceController(retriever: DigitalKeyRetriever, resultCallback: ResultCallback) : HceManager() {

    init {
        initialize(retriever, resultCallback)
    }

    companion object {

        /**
         * On a device with host card emulation, lets the HCE service answer readers and makes
         * [cls] the preferred service while the app's activities are in the foreground. Does
         * nothing elsewhere.
         */
        fun turnOnServiceIfConfigured(activity: Activity, cls: Class<out JustinHceService>) {
            if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                return
            }
            RunningBackends.setEnabled(Backend.HCE, true)
            enableForegroundPreference(activity, cls)
        }

        fun setUnlockRequired(unlockRequired: Boolean) {
            HceManager.unlockRequired = unlockRequired
        }
    }
}
