/*
 * Declares a Listener subtype that adds no members of its own.
 */
package com.oblevex.justin.obscured;

public interface ExtendedListener extends Listener {
}
