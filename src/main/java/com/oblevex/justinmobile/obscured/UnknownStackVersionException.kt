/*
 * Unchecked exception that carries the caller's detail message.
 */
package com.oblevex.justinmobile.obscured

class UnknownStackVersionException(detailMessage : String) : RuntimeException(detailMessage)
