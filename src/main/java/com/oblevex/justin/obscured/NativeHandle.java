/*
 * Exposes two long native pointers: one for the object and one for its finalizer.
 */
package com.oblevex.justin.obscured;

public interface NativeHandle {
    long getNativeFinalizerPtr();
    long getNativePtr();
}
