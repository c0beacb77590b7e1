/*
 * Serializable error record holding a numeric code, an optional message and an optional data
 * string, each mapped to a JSON field by Gson annotations; the companion lists known code values.
 */
package com.oblevex.justin.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * JvmOverloads also gives Java callers a code-only constructor that leaves message null.
 */
class SaltoHttpError @JvmOverloads constructor(code: Int, message: String? = null) : Serializable {

    companion object {
        val DEVICE_WITHOUT_DIGITALKEYS = 412
        val UNEXPECTED = 10000
        val GENERIC_RULE_VIOLATION = 20000
        val INVALID_INSTALLATION_ID = 20002
        val MESSAGING_DISPATCH_EXCEPTION = 20003
        val SMS_FLOODING_EXCEPTION = 20004
    }

    @SerializedName("data")
    var data: String? = null

    @SerializedName("code")
    var code: Int = code

    @SerializedName("message")
    var message: String? = message

    override fun toString(): String {
        return String.format("Code: %d, Message: %s, Data:  %s", code, message, data)
    }
}
