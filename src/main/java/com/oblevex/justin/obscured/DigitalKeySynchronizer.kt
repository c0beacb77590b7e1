package com.oblevex.justin.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * The [HceManager] of an app whose result callback also stores updated keys
 * ([DigitalKeyUpdatedCallback]).
 */
class DigitalKeySynchronizer(retriever: DigitalKeyRetriever, resultCallback: ResultCallback) : HceManager() {

    init {
        initialize(retriever, resultCallback)
    }

    companion object {

        /**
         * Sets HCE up: the key [retriever] and the result [callback] the HCE service uses, and
         * whether an opening needs the device unlocked; then switches HCE on, so that the service
         * the system starts for a reader answers it even when no screen of the app has run.
         *
         * @throws JustinException 503 when the device has no host card emulation
         */
        @Throws(JustinException::class)
        fun initHce(
            context: Context,
            retriever: DigitalKeyRetriever,
            callback: ResultCallback,
            unlockRequired: Boolean
        ) {
            requireHceSupport(context)
            configure(retriever, callback, unlockRequired)
            RunningBackends.setEnabled(Backend.HCE, true)
        }
    }
}
