package com.oblevex.justin.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * What a [BleProcess] reports: the lock's result, or the error with the key it was running with
 * (null when a retry should not reuse it).
 */
internal interface ProcessCallback {

    fun onSuccess(opResultReportData: AuditTrailPacket)

    fun onError(error: JustinException, digitalKey: DigitalKey? = null)
}
