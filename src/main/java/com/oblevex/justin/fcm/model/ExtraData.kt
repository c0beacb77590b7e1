/*
 * Gson-mapped optional badge count and sound name; either may be null.
 */
package com.oblevex.justin.fcm.model

import com.google.gson.annotations.SerializedName

data class ExtraData(
        @SerializedName("badge") var badge: Int?,
        @SerializedName("sound") var sound: String?
)
