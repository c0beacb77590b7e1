/*
 * Exposes an Int through an abstract provider whose default implementation reads the shared
 * instance from ProviderRegistry on every access.
 */
package com.oblevex.justin.obscured

import java.io.Serializable

abstract class IntProvider {
    abstract val value: Int

    // Delegates to the shared instance
    class DefaultIntProvider : IntProvider(), Serializable {
        /**
         * Holds no state of its own, so a deserialized copy still reads the current shared
         * instance.
         */
        override val value: Int
            get() = SHARED_INSTANCE.value
    }

    companion object {
        val DEFAULT_PROVIDER: IntProvider = DefaultIntProvider()
        val SHARED_INSTANCE: IntProvider = ProviderRegistry.implementations.defaultIntProvider()
    }
}
