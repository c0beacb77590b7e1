/*
 * Declares an empty final class with no members or behavior.
 */
package com.oblevex.justin.obscured;

public final class EmptyHolderOne {
}
