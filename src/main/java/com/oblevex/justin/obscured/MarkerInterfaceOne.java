/*
 * Declares an interface with no members, used only as a type tag.
 */
package com.oblevex.justin.obscured;

public interface MarkerInterfaceOne {
}
