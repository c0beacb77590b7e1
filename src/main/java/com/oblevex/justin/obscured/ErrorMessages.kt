package com.oblevex.justin.obscured

/**
 * The message of a [com.oblevex.justinmobile.sdk.exceptions.JustinException], made from its
 * error code.
 */
object ErrorMessages {

    fun forCode(code: Int): String = "Error $code"
}
