/*
 * Stores a description of the device in Realm. This covers the phone number, operating system and
 * its version, rooting and secure-element states as integers, model, SIM and network operators,
 * registration id, locale country and language, and app version. Every constructor value is
 * written through a realmSet$ method, and every getter or setter goes through realmGet$ or
 * realmSet$. As a result, a managed Realm proxy that overrides those methods works with the stored
 * row, while an unmanaged instance uses the private fields.
 */
package com.oblevex.justin.datastore.entities

import io.realm.com_oblevex_justin_datastore_entities_DeviceEntityRealmProxyInterface
import io.realm.internal.RealmObjectProxy
import io.realm.RealmObject

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, which Realm
 * needs. DeviceEntity() gives null for the nine strings and 0 for the three integers.
 */
open class DeviceEntity(
    phoneNumber: String? = null,
    operatingSystem: Int = 0,
    operatingSystemRootingState: Int = 0,
    secureElementState: Int = 0,
    operatingSystemVersion: String? = null,
    model: String? = null,
    simOperator: String? = null,
    networkOperatorName: String? = null,
    registrationID: String? = null,
    localeCountry: String? = null,
    localeLanguage: String? = null,
    appVersion: String? = null,
) : RealmObject(), com_oblevex_justin_datastore_entities_DeviceEntityRealmProxyInterface {
    /**
     * These field initializers are declared above the init block, so they run first and the
     * constructor values written there are the ones that remain.
     */
    private var phoneNumber: String? = null
    /**
     * The three Int fields are non-null, so an unset value reads as 0 rather than null; this class
     * gives 0 no further meaning.
     */
    private var operatingSystem: Int = 0
    private var operatingSystemRootingState: Int = 0
    private var secureElementState: Int = 0
    private var operatingSystemVersion: String? = null
    private var model: String? = null
    private var simOperator: String? = null
    private var networkOperatorName: String? = null
    private var registrationID: String? = null
    private var localeCountry: String? = null
    private var localeLanguage: String? = null
    private var appVersion: String? = null

    /**
     * For a managed instance, realm$injectObjectContext runs before any constructor value is written.
     */
    init {
        if (this is RealmObjectProxy) {
            this.`realm$injectObjectContext`()
        }
        // The writes follow the order of the field list. Each one goes through its realmSet$
        // method rather than assigning the field, so on a managed object the value reaches the
        // proxy.
        `realmSet$phoneNumber`(phoneNumber)
        `realmSet$operatingSystem`(operatingSystem)
        `realmSet$operatingSystemRootingState`(operatingSystemRootingState)
        `realmSet$secureElementState`(secureElementState)
        `realmSet$operatingSystemVersion`(operatingSystemVersion)
        `realmSet$model`(model)
        `realmSet$simOperator`(simOperator)
        `realmSet$networkOperatorName`(networkOperatorName)
        `realmSet$registrationID`(registrationID)
        `realmSet$localeCountry`(localeCountry)
        `realmSet$localeLanguage`(localeLanguage)
        `realmSet$appVersion`(appVersion)
    }

    /**
     * Each getter returns the matching realmGet$ value with no default or conversion, so a string
     * that was never written reads as null.
     */
    open fun getAppVersion(): String? = `realmGet$appVersion`()

    open fun getLocaleCountry(): String? = `realmGet$localeCountry`()

    open fun getLocaleLanguage(): String? = `realmGet$localeLanguage`()

    open fun getModel(): String? = `realmGet$model`()

    open fun getNetworkOperatorName(): String? = `realmGet$networkOperatorName`()

    open fun getOperatingSystem(): Int = `realmGet$operatingSystem`()

    open fun getOperatingSystemRootingState(): Int = `realmGet$operatingSystemRootingState`()

    open fun getOperatingSystemVersion(): String? = `realmGet$operatingSystemVersion`()

    open fun getPhoneNumber(): String? = `realmGet$phoneNumber`()

    open fun getRegistrationID(): String? = `realmGet$registrationID`()

    open fun getSecureElementState(): Int = `realmGet$secureElementState`()

    open fun getSimOperator(): String? = `realmGet$simOperator`()

    /**
     * Each setter forwards to the matching realmSet$ method. On a managed object, Realm requires
     * this to happen inside a write transaction.
     */
    open fun setAppVersion(appVersion: String?) {
        `realmSet$appVersion`(appVersion)
    }

    open fun setLocaleCountry(localeCountry: String?) {
        `realmSet$localeCountry`(localeCountry)
    }

    open fun setLocaleLanguage(localeLanguage: String?) {
        `realmSet$localeLanguage`(localeLanguage)
    }

    open fun setModel(model: String?) {
        `realmSet$model`(model)
    }

    open fun setNetworkOperatorName(networkOperatorName: String?) {
        `realmSet$networkOperatorName`(networkOperatorName)
    }

    /**
     * The integer setters accept any Int; no range is checked here.
     */
    open fun setOperatingSystem(operatingSystem: Int) {
        `realmSet$operatingSystem`(operatingSystem)
    }

    open fun setOperatingSystemRootingState(operatingSystemRootingState: Int) {
        `realmSet$operatingSystemRootingState`(operatingSystemRootingState)
    }

    open fun setOperatingSystemVersion(operatingSystemVersion: String?) {
        `realmSet$operatingSystemVersion`(operatingSystemVersion)
    }

    open fun setPhoneNumber(phoneNumber: String?) {
        `realmSet$phoneNumber`(phoneNumber)
    }

    open fun setRegistrationID(registrationID: String?) {
        `realmSet$registrationID`(registrationID)
    }

    open fun setSecureElementState(secureElementState: Int) {
        `realmSet$secureElementState`(secureElementState)
    }

    open fun setSimOperator(simOperator: String?) {
        `realmSet$simOperator`(simOperator)
    }

    /**
     * These overrides of the proxy interface read the private fields directly. They are the
     * plain-object path that a managed proxy replaces.
     */
    override fun `realmGet$appVersion`(): String? = appVersion

    override fun `realmGet$localeCountry`(): String? = localeCountry

    override fun `realmGet$localeLanguage`(): String? = localeLanguage

    override fun `realmGet$model`(): String? = model

    override fun `realmGet$networkOperatorName`(): String? = networkOperatorName

    override fun `realmGet$operatingSystem`(): Int = operatingSystem

    override fun `realmGet$operatingSystemRootingState`(): Int = operatingSystemRootingState

    override fun `realmGet$operatingSystemVersion`(): String? = operatingSystemVersion

    override fun `realmGet$phoneNumber`(): String? = phoneNumber

    override fun `realmGet$registrationID`(): String? = registrationID

    override fun `realmGet$secureElementState`(): Int = secureElementState

    override fun `realmGet$simOperator`(): String? = simOperator

    /**
     * The realmSet$ methods only assign the field; both the public setters and the init block rely
     * on them.
     */
    open fun `realmSet$appVersion`(appVersion: String?) {
        this.appVersion = appVersion
    }

    open fun `realmSet$localeCountry`(localeCountry: String?) {
        this.localeCountry = localeCountry
    }

    open fun `realmSet$localeLanguage`(localeLanguage: String?) {
        this.localeLanguage = localeLanguage
    }

    open fun `realmSet$model`(model: String?) {
        this.model = model
    }

    open fun `realmSet$networkOperatorName`(networkOperatorName: String?) {
        this.networkOperatorName = networkOperatorName
    }

    open fun `realmSet$operatingSystem`(operatingSystem: Int) {
        this.operatingSystem = operatingSystem
    }

    open fun `realmSet$operatingSystemRootingState`(operatingSystemRootingState: Int) {
        this.operatingSystemRootingState = operatingSystemRootingState
    }

    open fun `realmSet$operatingSystemVersion`(operatingSystemVersion: String?) {
        this.operatingSystemVersion = operatingSystemVersion
    }

    open fun `realmSet$phoneNumber`(phoneNumber: String?) {
        this.phoneNumber = phoneNumber
    }

    open fun `realmSet$registrationID`(registrationID: String?) {
        this.registrationID = registrationID
    }

    open fun `realmSet$secureElementState`(secureElementState: Int) {
        this.secureElementState = secureElementState
    }

    open fun `realmSet$simOperator`(simOperator: String?) {
        this.simOperator = simOperator
    }
}
