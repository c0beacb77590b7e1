/*
 * Partial device update where every field starts null, and Gson by default skips null fields when
 * serializing, so only the values that were set are written.
 */
package com.oblevex.justin.models.device

import com.google.gson.annotations.SerializedName

class DevicePatch {

    @SerializedName("appVersion")
    var appVersion: String? = null

    @SerializedName("localeCountry")
    var localeCountry: String? = null

    @SerializedName("localeLanguage")
    var localeLanguage: String? = null

    @SerializedName("secureElementState")
    var secureElementState: Int? = null

    @SerializedName("operatingSystemRootingState")
    var operatingSystemRootingState: Int? = null

    @SerializedName("registrationID")
    var registrationID: String? = null

    constructor() {}

    /**
     * Overloads differ by parameter type: an Int sets the rooting state, a String sets
     * registrationID, and both together set both.
     */
    constructor(operatingSystemRootingState: Int) {
        this.operatingSystemRootingState = operatingSystemRootingState
    }

    constructor(pushIdentifier: String) {
        this.registrationID = pushIdentifier
    }

    constructor(pushIdentifier: String, operatingSystemRootingState: Int) {
        this.registrationID = pushIdentifier
        this.operatingSystemRootingState = operatingSystemRootingState
    }

    /**
     * Takes a non-null Int, so unlike assigning the property directly it cannot reset the field to
     * null.
     */
    fun setOperatingSystemRootingState(operatingSystemRootingState: Int) {
        this.operatingSystemRootingState = operatingSystemRootingState
    }

    fun setSecureElementState(secureElementState: Int) {
        this.secureElementState = secureElementState
    }
}
