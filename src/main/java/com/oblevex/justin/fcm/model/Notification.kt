/*
 * Holds a notification's title and body plus its op, installation id and version.
 */
package com.oblevex.justin.fcm.model

data class Notification(
    var title: String? = "",
    var body: String? = "",
    var op: String?,
    var installationId: String?,
    var version: String?
)
