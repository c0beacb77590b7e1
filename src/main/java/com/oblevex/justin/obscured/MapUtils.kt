package com.oblevex.justin.obscured

import java.util.concurrent.ConcurrentHashMap

/**
 * Map helpers for [TagMap].
 */
internal object MapUtils {

    /**
     * A mutable copy of [map] that may be read and changed from several threads.
     */
    fun <K : Any, V : Any> toMutable(map: Map<K, V>): MutableMap<K, V> = ConcurrentHashMap(map)
}
