/*
 * Declares an exception whose message is looked up from its error code.
 */
package com.oblevex.justinmobile.sdk.exceptions

import com.oblevex.justin.obscured.ErrorMessages

class JustinException(
    val errorCode: Int
) : Exception(ErrorMessages.forCode(errorCode))
