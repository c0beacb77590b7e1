/*
 * Describes a phone's platform, locale and app details as a Gson-mapped data class, storing enum
 * states as plain Int codes that default to each enum's zero value; the nested enums map codes
 * back to constants through their from functions.
 */
package com.oblevex.justin.models.device

import com.google.gson.annotations.SerializedName

data class Device(

    @SerializedName("phoneNumber")
    var phoneNumber: String? = null,

    @SerializedName("operatingSystem")
    var operatingSystem: Int? = OperatingSystem.Unknown.value,

    @SerializedName("operatingSystemRootingState")
    var operatingSystemRootingState: Int? = OperatingSystemRootingState.UNKNOWN.value,

    @SerializedName("secureElementState")
    var secureElementState: Int? = SecureElementState.UNKNOWN.value,

    @SerializedName("operatingSystemVersion")
    var operatingSystemVersion: String? = null,

    @SerializedName("model")
    var model: String? = null,

    @SerializedName("simOperator")
    var simOperator: String? = null,

    @SerializedName("networkOperatorName")
    var networkOperatorName: String? = null,

    @SerializedName("registrationID")
    var registrationID: String? = null,

    @SerializedName("localeCountry")
    var localeCountry: String? = null,

    @SerializedName("localeLanguage")
    var localeLanguage: String? = null,

    @SerializedName("appVersion")
    var appVersion: String? = null

) {
    /**
     * No-argument constructor leaves every field at its default except phoneNumber, which becomes
     * an empty string instead of null.
     */
    constructor() : this(phoneNumber = "")

    interface ICompanion<E : Enum<E>> {
        fun value(): E
    }

    /**
     * Declared in the body, so it is left out of the generated equals, hashCode, toString and
     * copy, and starts at 0.
     */
    var registrationRequestChannelType: Int = 0

    enum class OperatingSystem (val value: Int) {
        Unknown(0),
        Android(1),
        iOS(2),
        Windows(3),
        Rim(4);

        companion object {
            /**
             * first throws NoSuchElementException when no constant matches, so from(5) throws
             * rather than returning Unknown.
             */
            fun from(findValue: Int): OperatingSystem = OperatingSystem.values().first{it.value == findValue}
        }
    }

    enum class OperatingSystemRootingState(val value: Int) {
        UNKNOWN(0),
        NO_ROOTED(1),
        ROOTED_AND_DECLINED(2),
        ROOTED_AND_ACCEPTED(3);

        companion object {
            /**
             * Same lookup rule: from(3) gives ROOTED_AND_ACCEPTED, and an unmatched code throws.
             */
            fun from(findValue: Int): OperatingSystemRootingState = OperatingSystemRootingState.values()
                .first{it.value == findValue}
        }
    }

    enum class SecureElementState(val value: Int) {
        UNKNOWN(0),
        FOUND(1),
        MISSING(2);

        companion object {
            fun from(findValue: Int): SecureElementState = SecureElementState.values()
                .first{it.value == findValue}
        }
    }
}
