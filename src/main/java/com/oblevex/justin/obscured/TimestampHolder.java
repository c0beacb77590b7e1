/*
 * Mutable holder of five long millisecond fields, each starting at zero.
 */
package com.oblevex.justin.obscured;

public final class TimestampHolder {
    public long startMillis;
    public long endMillis;
    public long elapsedMillis;
    public long durationMillis;
    public long offsetMillis;
}
