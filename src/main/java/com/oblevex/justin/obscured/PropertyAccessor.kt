package com.oblevex.justin.obscured

/**
 * Property whose value is read from a receiver of type [T].
 */
interface PropertyAccessor<T, V> : KSerializable<V>, ContextTransform<T, V> {
    /**
     * Reads this property's value from the given receiver.
     */
    fun get(receiver: T): V
    override val getter: Getter<T, V>

    /**
     * Getter of the property.
     */
    interface Getter<T, V> : PropertyGetter, ContextTransform<T, V>
}
