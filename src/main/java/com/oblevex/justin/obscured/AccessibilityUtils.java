/*
 * Lets app code register a plain boolean callback for touch-exploration state changes with the
 * platform AccessibilityManager. Each call wraps the callback in a new
 * TouchExplorationListenerAdapter. Removal works without keeping the wrapper because adapters
 * compare equal, and hash alike, whenever their wrapped listeners do. The boolean results are the
 * AccessibilityManager's own return values.
 */
package com.oblevex.justin.obscured;

import android.view.accessibility.AccessibilityManager;

public final class AccessibilityUtils {

    /**
     * Adds the specified touch exploration stated change listener to the list.
     *
     * @return True if listener added.
     * @see AccessibilityManager#addTouchExplorationStateChangeListener(AccessibilityManager.TouchExplorationStateChangeListener)
     */
    public static boolean addTouchExplorationListener(AccessibilityManager accessibilityManager, TouchExplorationListener listener) {
        return TouchExplorationHelper.addTouchExplorationListener(accessibilityManager, listener);
    }

    /**
     * Removes the specified listener from the list.
     *
     * @return True if listener removed.
     * @see AccessibilityManager#removeTouchExplorationStateChangeListener(AccessibilityManager.TouchExplorationStateChangeListener)
     */
    public static boolean removeTouchExplorationListener(AccessibilityManager accessibilityManager, TouchExplorationListener listener) {
        return TouchExplorationHelper.removeTouchExplorationListener(accessibilityManager, listener);
    }

    /**
     * Both methods build a new adapter per call; removal depends on the manager finding the
     * registered adapter by equality with this new one.
     */
    public static class TouchExplorationHelper {
        public static boolean addTouchExplorationListener(AccessibilityManager accessibilityManager, TouchExplorationListener listener) {
            return accessibilityManager.addTouchExplorationStateChangeListener(new TouchExplorationListenerAdapter(listener));
        }

        public static boolean removeTouchExplorationListener(AccessibilityManager accessibilityManager, TouchExplorationListener listener) {
            return accessibilityManager.removeTouchExplorationStateChangeListener(new TouchExplorationListenerAdapter(listener));
        }

    }

    public interface TouchExplorationListener {
        void onTouchExplorationStateChanged(boolean enabled);
    }

    /**
     * Bridges the platform listener interface to TouchExplorationListener by forwarding each state
     * change unchanged.
     */
    public static final class TouchExplorationListenerAdapter implements AccessibilityManager.TouchExplorationStateChangeListener {

        public final TouchExplorationListener listener;

        public TouchExplorationListenerAdapter(TouchExplorationListener listener) {
            this.listener = listener;
        }

        /**
         * Equality and hash defer to the wrapped listener, so two adapters around the same
         * listener are interchangeable; a null listener makes both methods throw
         * NullPointerException.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof TouchExplorationListenerAdapter)) {
                return false;
            }
            TouchExplorationListenerAdapter that = (TouchExplorationListenerAdapter) o;
            return (listener.equals(that.listener));
        }

        @Override
        public int hashCode() {
            return listener.hashCode();
        }

        @Override
        public void onTouchExplorationStateChanged(boolean enabled) {
            listener.onTouchExplorationStateChanged(enabled);
        }
    }

}
