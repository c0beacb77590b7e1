package com.oblevex.justin.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * The SDK as the app calls it: opens a lock over Bluetooth LE with a key the app hands over.
 *
 * Every [getSdk] makes a new SDK object (and a new [BleUnlocker], which binds the BLE service and
 * throws the [JustinException] of a missing Bluetooth permission). Whether an opening is running
 * is process-wide ([RunningBackends]), so a second opening started meanwhile is turned away.
 */
class JustinSdk private constructor(context: Context) {

    private val bleUnlocker = BleUnlocker(context)

    /**
     * Scans for a lock, connects and opens it with the key [keyCallback] returns, in the mode of
     * [unlockingParams]. [callback] hears, on the main thread, when a lock is found
     * (onConnecting) and then either the lock's result and audit (onSuccess) or the error
     * (onFailure).
     */
    fun startLockOpening(keyCallback: KeyCallback, callback: JustinCallback, unlockingParams: UnlockingParams) {
        bleUnlocker.startUnlocking(keyCallback, OpeningCallbacks(callback), unlockingParams)
    }

    /**
     * Passes [BleUnlocker]'s reports on to the app's [JustinCallback].
     */
    private class OpeningCallbacks(private val callback: JustinCallback) :
        UnlockCallbacks, ResultCallback, DeviceFoundCallback {

        override fun onSuccess(auditTrail: AuditTrail) = callback.onSuccess(auditTrail)

        override fun onError(error: JustinException) = callback.onFailure(error)

        override fun onDeviceFound() = callback.onConnecting()
    }

    companion object {
        @JvmStatic
        fun getSdk(context: Context): JustinSdk = JustinSdk(context.applicationContext)
    }
}
