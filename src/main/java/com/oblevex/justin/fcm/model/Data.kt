package com.oblevex.justin.fcm.model

import com.google.gson.u.c_2 as SerializedName

/**
 * Pairs an integer op with its payload; both are declared non-null.
 */
data class Data(
        @SerializedName("op") var op: Int,
        @SerializedName("payload") var payload: Payload
)
