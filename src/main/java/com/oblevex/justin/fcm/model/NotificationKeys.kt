/*
 * Keys for reading op, installation id and version from a message's data map.
 */
package com.oblevex.justin.fcm.model

object NotificationKeys {
    const val OP = "op"
    const val INSTALLATION_ID = "installationid"
    const val VERSION = "version"
}
