/*
 * Gson-mapped payload whose only field is a nullable installationid string.
 */
package com.oblevex.justin.fcm.model

import com.google.gson.annotations.SerializedName

data class Payload(
        @SerializedName("installationid") var installationid: String?
)
