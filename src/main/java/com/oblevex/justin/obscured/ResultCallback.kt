/*
 * Callback for an operation, with one method for an AuditTrail on success and one for a
 * JustinException on failure.
 */
package com.oblevex.justin.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

interface ResultCallback {
    fun onSuccess(auditTrail: AuditTrail)
    fun onError(error: JustinException)
}
