package com.oblevex.justin.obscured

/**
 * Direction of [ByteArrays2.rotate].
 */
internal enum class Direction {
    LEFT,
    RIGHT
}

/**
 * The zero byte [ByteArrays2] fills shifted arrays with.
 */
internal const val BYTE_ZERO: Byte = 0
