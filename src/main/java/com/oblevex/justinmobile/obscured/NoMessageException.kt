/*
 * Unchecked exception that carries no detail message and no cause.
 */
package com.oblevex.justinmobile.obscured

class NoMessageException : RuntimeException()
