package com.oblevex.justin.obscured

/**
 * Fixed names under which the key store alias and the device unique id are looked up.
 */
internal interface KeyConstants {
    /**
     * The key-store alias the app's secrets are encrypted under.
     */
    fun getKey(): String = keyStoreAlias

    companion object {

        /**
         * Alias of the key store
         */
        val keyStoreAlias: String = "JustIN Key KeyStore"

        /**
         * Key under which the device unique id is stored
         */
        val deviceUniqueIdKey: String = "JustINDeviceUniqueId"

        /**
         * The app's one set of key names
         */
        val defaults: KeyConstants = object : KeyConstants {}

        /**
         * The key-store alias the keystore canary is encrypted under: the key of the app's other
         * secrets, so that the canary tells when that key is lost
         */
        fun getKeystoreAlias(): String = keyStoreAlias

    }

}
