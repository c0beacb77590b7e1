/*
 * Wraps a nullable Waiter only to give it a WaiterEB(...) string form.
 */
package com.oblevex.justin.obscured

class WaiterEb(val waiter: Waiter?) {
    override fun toString(): String = "WaiterEB($waiter)"
}
