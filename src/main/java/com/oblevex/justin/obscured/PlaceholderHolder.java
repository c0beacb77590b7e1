/*
 * Declares a final class with no members, so it holds no state and cannot be subclassed.
 */
package com.oblevex.justin.obscured;

public final class PlaceholderHolder {
}
