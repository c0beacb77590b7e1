package com.oblevex.justin.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * How a [BleStrategy] talks back to [BleUnlocker] during one connection: it asks for the key,
 * then reports the lock's result or the failure. A failure that carries the key it was tried
 * with may be retried with that key.
 */
interface ConnectionCallback {

    fun onSuccess(opResultReportData: AuditTrailPacket)

    /**
     * The key to open with, or null when there is none (the error is then already reported).
     */
    fun retrieveKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey?

    fun onFailure(ex: JustinException, errorDigitalKey: DigitalKey?)
}
