package com.oblevex.justin.obscured

/**
 * Callback that receives the result of an operation.
 */
interface JustinCallback<T> {
  /**
   * On result.
   *
   * @param result Result object. The type depends on the operation.
   */
  fun onResult(result: Any?)

  /**
   * Context of the request.
   */
  val request: CoroutineContext
}
