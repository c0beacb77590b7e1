/*
 * Carries one verification code string, serialized by Gson under the key code.
 */
package com.oblevex.justin.models.device

import com.google.gson.annotations.SerializedName

class DeviceVerification(
    @SerializedName("code")
    val code: String
)
