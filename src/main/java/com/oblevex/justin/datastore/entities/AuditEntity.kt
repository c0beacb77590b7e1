/*
 * Holds one audit record in Realm: a data string, an installation id and a version. Every value is
 * read and written through the realmGet$ and realmSet$ accessors, so a managed Realm proxy can
 * work with the stored values instead of the plain fields.
 */
package com.oblevex.justin.datastore.entities

import io.realm.com_oblevex_justin_datastore_entities_AuditEntityRealmProxyInterface
import io.realm.internal.RealmObjectProxy
import io.realm.RealmObject

/**
 * When built with no arguments, the record gets version "v1" rather than null, because the init
 * block writes the constructor value over the field's null initializer.
 */
open class AuditEntity(
    data: String? = null,
    installationId: String? = null,
    version: String? = "v1"
) : RealmObject(), com_oblevex_justin_datastore_entities_AuditEntityRealmProxyInterface {
    /**
     * Kotlin runs initializers in declaration order, so these run before the init block; moving
     * the init block above them would reset every constructor value to null.
     */
    private var data: String? = null
    private var installationId: String? = null
    private var version: String? = null

    /**
     * For a managed instance, realm$injectObjectContext runs before any value is written.
     */
    init {
        if (this is RealmObjectProxy) {
            this.`realm$injectObjectContext`()
        }
        this.`realmSet$data`(data)
        this.`realmSet$installationId`(installationId)
        this.`realmSet$version`(version)
    }

    /**
     * The public accessors go through realmGet$ and realmSet$ rather than the fields, which lets a
     * managed proxy subclass that overrides those methods read from the database.
     */
    open fun getData(): String? = `realmGet$data`()

    open fun getInstallationId(): String? = `realmGet$installationId`()

    open fun getVersion(): String? = `realmGet$version`()

    open fun setData(data: String?) {
        `realmSet$data`(data)
    }

    open fun setInstallationId(installationId: String?) {
        `realmSet$installationId`(installationId)
    }

    open fun setVersion(version: String?) {
        `realmSet$version`(version)
    }

    override fun `realmGet$data`(): String? = data

    override fun `realmGet$installationId`(): String? = installationId

    override fun `realmGet$version`(): String? = version

    open fun `realmSet$data`(data: String?) {
        this.data = data
    }

    open fun `realmSet$installationId`(installationId: String?) {
        this.installationId = installationId
    }

    open fun `realmSet$version`(version: String?) {
        this.version = version
    }
}
