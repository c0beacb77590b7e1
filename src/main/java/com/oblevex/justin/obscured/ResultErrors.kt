package com.oblevex.justin.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * The error for a lock result that is neither accepted nor rejected ([OperationResultMapper]:
 * a failure, an unknown result or none at all): the generic SDK error 400.
 */
internal object ResultErrors {

    fun toException(opResult: Int?): JustinException = JustinException(400)
}
