package com.oblevex.justin.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Takes the outcome of an HCE opening from the stack ([HceManager.eventListener]).
 */
interface EventListener {

    fun onError(ex: JustinException)

    fun onSuccess(result: AuditTrail)
}
