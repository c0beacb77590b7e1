/*
 * Unchecked exception whose detail message is the given raw text.
 */
package com.oblevex.justinmobile.obscured

class TextMessageException (raw_message : String) : RuntimeException(raw_message)
