package com.oblevex.justin.fcm.model

import com.google.gson.u.c_2 as SerializedName

/**
 * Holds only installationid, which is nullable and may be missing.
 */
data class Payload(
        @SerializedName("installationid") var installationid: String?
)
