package com.oblevex.justin.obscured

/**
 * A property delegate whose value can be read and written.
 */
public interface ReadWriteProperty<T, V> : ReadOnlyProperty<T, V> {
    public override operator fun getValue(thisRef: T, property: KProperty<*>): V

    /**
     * Called on every assignment to the delegated property. thisRef is the receiver that owns it.
     */
    public operator fun setValue(thisRef: T, property: KProperty<*>, value: V)
}
