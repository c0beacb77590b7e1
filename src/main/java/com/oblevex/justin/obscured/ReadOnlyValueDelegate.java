/*
 * Read-only property delegate: on each read it checks its arguments and returns the value that the
 * inherited Accessor.extractValue pulls from the owning ArrayMapOwner. The key is handed to the
 * superclass before its null check runs, and property is checked but not otherwise used.
 */
package com.oblevex.justin.obscured;

public final class ReadOnlyValueDelegate<K, V, T extends V> extends ArrayMapOwner.Accessor<K, V, T> implements ReadOnlyProperty<ArrayMapOwner<K, V>, V> {
    public ReadOnlyValueDelegate(KClass<? extends K> key, int n) {
        super(key, n);
        Intrinsics.checkNotNullParameter(key, "key");
    }

    @Override
    public T getValue(ArrayMapOwner<K, V> thisRef, KProperty<?> property) {
        Intrinsics.checkNotNullParameter(thisRef, "thisRef");
        Intrinsics.checkNotNullParameter(property, "property");
        return this.extractValue(thisRef);
    }
}
