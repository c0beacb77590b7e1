package com.oblevex.justin.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Callback that receives the result of an operation.
 */
interface JustinCallback {
  /**
   * On result.
   *
   * @param result Result object: the lock's result and its audit.
   */
  fun onSuccess(result: AuditTrail)

  fun onFailure(error: JustinException)

  /**
   * A lock was found and the connection to it begins.
   */
  fun onConnecting()
}
