/*
 * Gets a caller frame from a new Exception's stack, passing LoggingFacade's simple class name.
 */
package com.oblevex.justin.obscured

internal class CallerLocator {

    fun callerStackTraceElement(): StackTraceElement {
        return Exception().callerStackTraceElement(LoggingFacade::class.java.simpleName)
    }
}
