package com.oblevex.justin.obscured

/**
 * Source of a timestamp value.
 */
abstract class TimestampSource {
    /**
     * Returns a timestamp.
     *
     * @return timestamp as a numeric value.
     */
    abstract val timestamp: Long
}
