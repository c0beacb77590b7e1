/*
 * Maps a raw operation code to an OperationResult by reading only its two lowest bits.
 */
package com.oblevex.justin.obscured

object OperationResultMapper {
    // The result is held in the two lowest bits
    fun toResult(opResult: Int): OperationResult {
        // For example, 6 is binary 110, which masks to 2 and gives ACCEPTED, while 4 masks to 0
        // and gives UNKNOWN_RESULT.
        return when (opResult and 3) {
            1 -> OperationResult.FAILURE
            2 -> OperationResult.ACCEPTED
            3 -> OperationResult.REJECTED
            else -> OperationResult.UNKNOWN_RESULT
        }
    }

    enum class OperationResult {
        UNKNOWN_RESULT,
        FAILURE,
        ACCEPTED,
        REJECTED
    }
}
