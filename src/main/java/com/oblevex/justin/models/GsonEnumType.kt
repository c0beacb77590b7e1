/*
 * Requires implementers, typed by an enum parameter, to expose an integer key.
 */
package com.oblevex.justin.models

interface GsonEnumType<T : Enum<*>> {
    val key: Int
}
