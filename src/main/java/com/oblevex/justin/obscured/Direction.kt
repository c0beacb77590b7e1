package com.oblevex.justin.obscured

/**
 * Direction of [ByteArrays.rotate].
 */
internal enum class Direction {
    LEFT,
    RIGHT
}

/**
 * The zero byte [ByteArrays] fills shifted arrays with.
 */
internal const val BYTE_ZERO: Byte = 0
