/*
 * Stores one installation in Realm, keyed by installationId. It holds descriptive strings, dates,
 * three state flags and a key download status, plus links to a key, a key download error, a logo,
 * a user and a list of installation key entries. Accessors go through realmGet$ and realmSet$ so a
 * managed proxy can serve the stored values. cascadeDelete removes the linked child objects before
 * removing the installation itself.
 */
package com.oblevex.justin.datastore.entities

import io.realm.RealmList
import io.realm.com_oblevex_justin_datastore_entities_InstallationEntityRealmProxyInterface
import io.realm.internal.RealmObjectProxy
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * The empty constructor is the no-argument constructor that Realm uses to create instances and
 * proxies.
 */
open class InstallationEntity(
) : RealmObject(), com_oblevex_justin_datastore_entities_InstallationEntityRealmProxyInterface {
    /**
     * Kotlin runs this before the field declarations below, because initialisation follows
     * declaration order. It only sets keyHeaderList, which is lateinit with no initializer, so the
     * empty list survives; a value set here for any other field would be reset by that field's
     * initializer.
     */
    init {
        if (this is RealmObjectProxy) {
            this.`realm$injectObjectContext`()
        }
        // Gives every new instance an empty list, so getKeyHeaderList never reads an uninitialised
        // lateinit field.
        this.`realmSet$keyHeaderList`(RealmList())
    }
    private var address : String? = null
    private var contactPhoneNumber : String? = null
    private var createdDate : Date? = null
    /**
     * The primary key stays null until setCustomInstallationId is called, and Realm does not allow
     * changing it once the object is managed.
     */
    @PrimaryKey private var installationId : String? = null
    /**
     * On a new instance, the three flags start as false and keyDownloadStatus starts at 0.
     */
    private var isModified = false
    private var isNew = false
    private var isVisited = false
    private var key : KeyEntity? = null
    private var keyDownloadError : KeyDownloadErrorEntity? = null
    private var keyDownloadStatus = 0
    private lateinit var keyHeaderList : RealmList<InstallationKeyEntity>
    private var lastModifiedDate : Date? = null
    private var logo : LogoEntity? = null
    private var name : String? = null
    private var user : UserEntity? = null

    /**
     * On a managed instance this must run inside a write transaction. The children are removed
     * first because after this.deleteFromRealm() the object is no longer valid and its getters
     * cannot be read. deleteAllFromRealm deletes the listed InstallationKeyEntity objects
     * themselves and does nothing for an empty list. A null logo, key or download error is
     * skipped, and the linked user is left in place.
     */
    fun cascadeDelete() {
        getLogo()?.deleteFromRealm()
        getKeyHeaderList().deleteAllFromRealm()
        getKey()?.deleteFromRealm()
        getKeyDownloadError()?.deleteFromRealm()
        this.deleteFromRealm();
    }

    open fun getAddress(): String? = `realmGet$address`()

    open fun getContactPhoneNumber(): String? = `realmGet$contactPhoneNumber`()

    open fun getCreatedDate(): Date? = `realmGet$createdDate`()

    fun getInstallationId(): String? = `realmGet$installationId`()

    open fun getKey(): KeyEntity? = `realmGet$key`()

    open fun getKeyDownloadError(): KeyDownloadErrorEntity? = `realmGet$keyDownloadError`()

    open fun getKeyDownloadStatus(): Int = `realmGet$keyDownloadStatus`()

    /**
     * On an unmanaged instance this is the field's own list, so adding to it changes the entity
     * without a setter call.
     */
    open fun getKeyHeaderList(): RealmList<InstallationKeyEntity> = `realmGet$keyHeaderList`()

    open fun getLastModifiedDate(): Date? = `realmGet$lastModifiedDate`()

    open fun getLogo(): LogoEntity? = `realmGet$logo`()

    open fun getName(): String? = `realmGet$name`()

    open fun getUser(): UserEntity? = `realmGet$user`()

    open fun isModified(): Boolean = `realmGet$isModified`()

    open fun isNew(): Boolean = `realmGet$isNew`()

    open fun isVisited(): Boolean = `realmGet$isVisited`()

    override fun `realmGet$keyHeaderList`(): RealmList<InstallationKeyEntity> = keyHeaderList

    open fun `realmSet$keyHeaderList`(keyHeaderList: RealmList<InstallationKeyEntity>) {
        this.keyHeaderList = keyHeaderList
    }

    open fun setAddress(address: String?) {
        `realmSet$address`(address)
    }

    open fun setContactPhoneNumber(contactPhoneNumber: String?) {
        `realmSet$contactPhoneNumber`(contactPhoneNumber)
    }

    open fun setCreatedDate(createdDate: Date?) {
        `realmSet$createdDate`(createdDate)
    }

    /**
     * Takes a non-null id, so the primary key can be set here but not cleared back to null.
     */
    fun setCustomInstallationId(installationId: String) {
        this.`realmSet$installationId`(installationId)
    }

    open fun setKey(key: KeyEntity?) {
        `realmSet$key`(key)
    }

    open fun setKeyDownloadError(keyDownloadError: KeyDownloadErrorEntity?) {
        `realmSet$keyDownloadError`(keyDownloadError)
    }

    /**
     * Stores any Int; the value is not checked here.
     */
    open fun setKeyDownloadStatus(keyDownloadStatus: Int) {
        `realmSet$keyDownloadStatus`(keyDownloadStatus)
    }

    /**
     * Replaces the whole list, so a later cascadeDelete deletes the entries of the new list.
     */
    open fun setKeyHeaderList(keyHeaderList: RealmList<InstallationKeyEntity>) {
        `realmSet$keyHeaderList`(keyHeaderList)
    }

    open fun setLastModifiedDate(lastModifiedDate: Date?) {
        `realmSet$lastModifiedDate`(lastModifiedDate)
    }

    open fun setLogo(logo: LogoEntity?) {
        `realmSet$logo`(logo)
    }

    /**
     * setModified, setNew and setVisited write the isModified, isNew and isVisited fields, whose
     * getters keep the is prefix.
     */
    open fun setModified(isModified: Boolean) {
        `realmSet$isModified`(isModified)
    }

    open fun setName(name: String?) {
        `realmSet$name`(name)
    }

    open fun setNew(isNew: Boolean) {
        `realmSet$isNew`(isNew)
    }

    /**
     * A user set here is not removed by cascadeDelete.
     */
    open fun setUser(user: UserEntity?) {
        `realmSet$user`(user)
    }

    open fun setVisited(isVisited: Boolean) {
        `realmSet$isVisited`(isVisited)
    }

    override fun `realmGet$address`(): String? = address

    override fun `realmGet$contactPhoneNumber`(): String? = contactPhoneNumber

    override fun `realmGet$createdDate`(): Date? = createdDate

    override fun `realmGet$installationId`(): String? = installationId

    override fun `realmGet$isModified`(): Boolean = isModified

    override fun `realmGet$isNew`(): Boolean = isNew

    override fun `realmGet$isVisited`(): Boolean = isVisited

    override fun `realmGet$key`(): KeyEntity? = key

    override fun `realmGet$keyDownloadError`(): KeyDownloadErrorEntity? = keyDownloadError

    override fun `realmGet$keyDownloadStatus`(): Int = keyDownloadStatus

    override fun `realmGet$lastModifiedDate`(): Date? = lastModifiedDate

    override fun `realmGet$logo`(): LogoEntity? = logo

    override fun `realmGet$name`(): String? = name

    override fun `realmGet$user`(): UserEntity? = user

    open fun `realmSet$address`(address: String?) {
        this.address = address
    }

    open fun `realmSet$contactPhoneNumber`(contactPhoneNumber: String?) {
        this.contactPhoneNumber = contactPhoneNumber
    }

    open fun `realmSet$createdDate`(createdDate: Date?) {
        this.createdDate = createdDate
    }

    /**
     * Unlike setCustomInstallationId, this accepts null.
     */
    open fun `realmSet$installationId`(installationId: String?) {
        this.installationId = installationId
    }

    open fun `realmSet$isModified`(isModified: Boolean) {
        this.isModified = isModified
    }

    open fun `realmSet$isNew`(isNew: Boolean) {
        this.isNew = isNew
    }

    open fun `realmSet$isVisited`(isVisited: Boolean) {
        this.isVisited = isVisited
    }

    open fun `realmSet$key`(key: KeyEntity?) {
        this.key = key
    }

    open fun `realmSet$keyDownloadError`(keyDownloadError: KeyDownloadErrorEntity?) {
        this.keyDownloadError = keyDownloadError
    }

    open fun `realmSet$keyDownloadStatus`(keyDownloadStatus: Int) {
        this.keyDownloadStatus = keyDownloadStatus
    }

    open fun `realmSet$lastModifiedDate`(lastModifiedDate: Date?) {
        this.lastModifiedDate = lastModifiedDate
    }

    open fun `realmSet$logo`(logo: LogoEntity?) {
        this.logo = logo
    }

    open fun `realmSet$name`(name: String?) {
        this.name = name
    }

    open fun `realmSet$user`(user: UserEntity?) {
        this.user = user
    }
}
