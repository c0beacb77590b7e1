package com.oblevex.justin.obscured

/**
 * The name the logs give an SDK error code: its [ErrorMessages] text.
 */
object ErrorMapper {

    fun toName(code: Int): String = ErrorMessages.forCode(code)
}
