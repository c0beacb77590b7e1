package com.oblevex.justin.obscured

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.content.ComponentName
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.hce.JustinHceService

/**
 * Holds the digital key retriever and the result callback used during HCE communications.
 */
abstract class HceManager {

    private var keyRetriever: DigitalKeyRetriever? = null

    private var resultCallback: ResultCallback? = null

    /**
     * Implementation used for the [DigitalKeyRetriever] interface in order to retrieve the digital key.
     */
    private var retrieverListener: DigitalKeyRetriever? = null

    /**
     * Implementation used for the [EventListener] interface in order to process the result of the
     * HCE transaction.
     */
    private var eventListener: EventListener? = null

    /**
     * Implementation used for the [DigitalKeyRetriever] interface in order to retrieve the digital key.
     */
    private val retrieverCallback = object : DigitalKeyRetriever {

        /**
         * Retrieves the digital key for the given params.
         *
         * @param digitalKeyRetrieveParams params received.
         * @return the retrieved digital key
         */
        @Throws(JustinException::class)
        override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey {
            // keyRetriever must have been set by initialize; otherwise this throws
            // NullPointerException.
            return keyRetriever!!.retrieve(digitalKeyRetrieveParams)
        }
    }

    /**
     * Implementation for the [KeyUpdateEventListener] interface used to process the result of the HCE
     * communication.
     */
    private val eventCallback = object : KeyUpdateEventListener {

        /**
         * Called when a communication error occurs.
         *
         * @param ex the description of the error
         */
        override fun onError(ex: JustinException) {
            // Results are dropped silently while no callback is set.
            resultCallback?.onError(ex)
        }

        /**
         * Called when a communication is performed.
         *
         * @param result the result of the execution.
         */
        override fun onSuccess(result: AuditTrail) {
            resultCallback?.onSuccess(result)
        }

        /**
         * Callback method invoked only when the updates to the digital key are handled.
         *
         * @param newDigitalKey the updated instance of the digital key
         * @param digitalKeyRetrieveParams the request params used during the execution of
         *        the operation
         */
        override fun onDigitalKeyUpdated(
            newDigitalKey: DigitalKey,
            digitalKeyRetrieveParams: DigitalKeyRetrieveParams
        ) {
            // Updates reach the callback only when it also implements DigitalKeyUpdatedCallback,
            // and unknown tags are removed from the key first. The explicit cast is needed because
            // a mutable property cannot be smart cast.
            if (resultCallback is DigitalKeyUpdatedCallback) {
                KeyTags.removeUnknownTags(newDigitalKey)
                (resultCallback as DigitalKeyUpdatedCallback).onDigitalKeyUpdated(newDigitalKey, digitalKeyRetrieveParams)
            }
        }
    }

    /** Initializes an instance of the class
     * @param digitalKeyRetriever key retriever
     * @param resultCallback result callback to handle the result of the operation
     */
    fun initialize(digitalKeyRetriever: DigitalKeyRetriever, resultCallback: ResultCallback) {
        // The listener objects read keyRetriever and resultCallback at call time. Anyone already
        // holding retrieverListener or eventListener therefore sees the new values after a
        // reinitialize.
        keyRetriever = digitalKeyRetriever
        this.resultCallback = resultCallback
        retrieverListener = retrieverCallback
        eventListener = eventCallback
    }

    companion object {
        private val log: LogWriter = LogWriterFactory.getLogger(HceManager::class.java)

        /**
         * Volatile so the double-checked creation in configure publishes a fully built instance to
         * other threads.
         */
        @Volatile
        private var instance: HceManager? = null

        /**
         * Indicates if the communication is currently active
         */
        var active: Boolean = false

        /**
         * Indicates if the unlock action is required to perform the key exchange. This value is
         * updated when [configure] is called.
         */
        var unlockRequired = true

        /**
         * @return [DigitalKeyRetriever] type from HCE manager.
         */
        val retrieverListener: DigitalKeyRetriever?
            get() = instance?.retrieverListener

        /**
         * @return [EventListener] type from HCE manager.
         */
        val eventListener: EventListener?
            get() = instance?.eventListener

        /**
         * Checks that the device supports NFC host card emulation.
         * @throws JustinException when device has no HCE capability
         */
        @Throws(JustinException::class)
        fun requireHceSupport(context: Context) {
            // Code 503 signals that the device lacks the NFC host card emulation feature.
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                throw JustinException(503)
            }
        }

        /**
         * Initializes the private properties of the current instance.
         *
         * @param retriever digital key retriever
         * @param resultCallback result callback to handle the result of the operation
         * @param isUnlockRequired Indicates if the unlock action is required to perform the keys
         * exchange.
         */
        fun configure(
            retriever: DigitalKeyRetriever,
            resultCallback: ResultCallback,
            isUnlockRequired: Boolean,
        ) {
            // Only the first call creates the instance, and its class depends on whether that
            // first callback handles key updates. Later calls just reinitialize, so the class
            // stays fixed even if a later callback differs.
            if (null == instance) {
                synchronized(HceManager::class.java) {
                    if (null == instance) {
                        instance = if (resultCallback is DigitalKeyUpdatedCallback) {
                            DigitalKeySynchronizer(retriever, resultCallback)
                        } else {
                            HceServiceController(retriever, resultCallback)
                        }
                    }
                }
            } else {
                instance!!.initialize(retriever, resultCallback)
            }
            // Applied on every call, including the one that creates the instance.
            unlockRequired = isUnlockRequired
        }

        /**
         * Makes [cls] the preferred card emulation service while the activities of this app
         * are in the foreground.
         *
         * @param activity activity used to reach the NFC adapter and the application
         * @param cls the service to be marked as requiring this preference
         */
        fun enableForegroundPreference(
            activity: Activity,
            cls: Class<out JustinHceService>,
        ) {
            // Does nothing when there is no NFC adapter or HCE feature, or when the "other"
            // category disallows a foreground preference.
            NfcAdapter.getDefaultAdapter(activity)?.also { nfcAdapter ->
                if (activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                    val cardEmulation = CardEmulation.getInstance(nfcAdapter)
                    if (cardEmulation.categoryAllowsForegroundPreference(CardEmulation.CATEGORY_OTHER)) {
                        // Callbacks are registered on the application so that every activity of
                        // the app sets the preference on resume and clears it on pause.
                        activity.application?.also { application ->
                            ForegroundPreferenceCallbacks(cardEmulation, cls).also { callbacks ->
                                ActivityCallbacksRegistrar.unregister(application, callbacks)
                                ActivityCallbacksRegistrar.register(application, callbacks)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Handles the behavior of the app when the state of the activity changes in order to enable or
         * disable JustIN app as the default HCE service.
         */
        private class ForegroundPreferenceCallbacks(
            private val cardEmulation: CardEmulation,
            private val serviceClass: Class<out JustinHceService>
        ) : SimpleActivityLifecycleCallbacks() {

            /**
             * See [Activity.onPause].
             */
            override fun onActivityPaused(activity: Activity) {
                // Any failure is logged and swallowed, so it never propagates out of the lifecycle
                // callback.
                runCatching {
                    log.debug("unsetPreferredService onActivityPaused")
                    cardEmulation.unsetPreferredService(activity)
                }.onFailure {
                    log.error("unsetPreferredService error: ", it)
                }
            }

            /**
             *  See [Activity.onResume].
             */
            override fun onActivityResumed(activity: Activity) {
                // Same handling as on pause: failures are only logged.
                runCatching {
                    log.debug("setPreferredService onActivityResumed")
                    cardEmulation.setPreferredService(
                        activity, ComponentName(activity, serviceClass)
                    )
                }.onFailure {
                    log.error("setPreferredService error: ", it)
                }
            }
        }
    }
}
