/*
 * Gson-mapped message body pairing an integer op code with a Payload.
 */
package com.oblevex.justin.fcm.model

import com.google.gson.annotations.SerializedName

data class Data(
        @SerializedName("op") var op: Int,
        @SerializedName("payload") var payload: Payload
)
