/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package com.oblevex.justin.obscured;

public interface Marker2 {
}
