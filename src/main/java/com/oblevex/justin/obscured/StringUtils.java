/*
 * Returns true for null or zero-length input; " " is not empty.
 */
package com.oblevex.justin.obscured;

public final class StringUtils {
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
