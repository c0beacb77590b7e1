/*
 * Holds an optional numeric error code and an optional message, both settable.
 */
package com.oblevex.justin.models.error

class JustinErrorResponse(
    var code: Int? = null,
    var message: String? = null
)
