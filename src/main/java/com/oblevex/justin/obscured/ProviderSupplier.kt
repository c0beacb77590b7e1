package com.oblevex.justin.obscured

import kotlin.jvm.internal.Lambda

// Creates the getter of the given property on demand
internal class ProviderSupplier(
    @JvmField val owner: Property2Impl<Any?, Any?, Any?>
) : Lambda<Property2Impl.Getter<Any?, Any?, Any?>>(0), () -> Property2Impl.Getter<Any?, Any?, Any?> {
    override fun invoke(): Property2Impl.Getter<Any?, Any?, Any?> {
        // Builds a new Getter on every invocation; nothing is cached here.
        return Property2Impl.Getter(owner)
    }
}
