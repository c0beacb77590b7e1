/*
 * Gives a Closeable dispatcher base whose key finds it in a context through the dispatcher key, by
 * an as? cast.
 */
package com.oblevex.justin.obscured

import java.io.Closeable

abstract class KeyedDispatcher : CoroutineDispatcher(), Closeable {

    companion object Key : AbstractCoroutineContextKey<CoroutineDispatcher, KeyedDispatcher>(
        CoroutineDispatcher.Key,
        { contextElement -> contextElement as? KeyedDispatcher }
    )
}
