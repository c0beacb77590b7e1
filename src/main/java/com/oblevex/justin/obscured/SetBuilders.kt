/*
 * Set helpers: build finishes a builder made by newBuilder, and setOf returns an immutable
 * single-element set.
 */
package com.oblevex.justin.obscured

import java.util.Collections

internal fun <E> build(builder: MutableSet<E>): Set<E> {
    return (builder as SetBuilder<E>).build()
}

internal fun <E> newBuilder(): MutableSet<E> {
    return SetBuilder<E>()
}

internal fun <E> setOf(element: E): Set<E> {
    return Collections.singleton(element)
}
