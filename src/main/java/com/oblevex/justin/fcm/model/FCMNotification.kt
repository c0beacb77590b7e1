/*
 * Gson-mapped notification message holding an action string, ExtraData and a Notification, each
 * nullable and so possibly absent.
 */
package com.oblevex.justin.fcm.model

import com.google.gson.annotations.SerializedName

data class FCMNotification(
        @SerializedName("action") var action: String?,
        @SerializedName("extraData") var extraData: ExtraData?,
        @SerializedName("notification") var notification: Notification?
)
