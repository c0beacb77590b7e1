package com.oblevex.justin.obscured

/**
 * Fixed names under which the key store alias and the device unique id are looked up.
 */
internal interface KeyConstants {
    companion object {

        /**
         * Alias of the key store
         */
        val keyStoreAlias: String = "JustIN Key KeyStore"

        /**
         * Key under which the device unique id is stored
         */
        val deviceUniqueIdKey: String = "JustINDeviceUniqueId"

    }

}
