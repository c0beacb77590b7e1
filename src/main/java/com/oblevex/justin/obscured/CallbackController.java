/*
 * Base class for a handler that keeps an enable flag and a list of cancellable callbacks, with
 * subclasses supplying onHandle. cancelAll calls cancel on every registered callback but leaves
 * them in the list.
 */
package com.oblevex.justin.obscured;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CallbackController {
    /**
     * Copy-on-write list: cancelAll iterates over a snapshot, so callbacks may add or remove
     * themselves during cancellation without a ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<Cancellable> callbacks = new CopyOnWriteArrayList<>();
    public boolean enabled;

    public abstract void onHandle();

    public CallbackController(boolean enabled) {
        this.enabled = enabled;
    }

    public void addCallback(Cancellable callback) {
        this.callbacks.add(callback);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void cancelAll() {
        for (Cancellable callback : this.callbacks) {
            callback.cancel();
        }

    }

    public void removeCallback(Cancellable callback) {
        this.callbacks.remove(callback);
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
