/*
 * Holds one entry of an installation's key header list in Realm: an id string and a last-modified
 * date, both null on a new instance. The accessors go through realmGet$ and realmSet$ so a managed
 * proxy can read and write the stored values.
 */
package com.oblevex.justin.datastore.entities

import io.realm.com_oblevex_justin_datastore_entities_InstallationKeyEntityRealmProxyInterface
import io.realm.internal.RealmObjectProxy
import io.realm.RealmObject
import java.util.Date

/**
 * There is no primary key, so Realm does not stop two entries from sharing the same id.
 */
open class InstallationKeyEntity(
) : RealmObject(), com_oblevex_justin_datastore_entities_InstallationKeyEntityRealmProxyInterface {
    private var id : String? = null
    private var lastModified : Date? = null

    /**
     * Only calls realm$injectObjectContext for a managed instance. No field values are written here.
     */
    init {
        if (this is RealmObjectProxy) {
            this.`realm$injectObjectContext`()
        }
    }

    open fun getId(): String? = `realmGet$id`()

    open fun getLastModified(): Date? = `realmGet$lastModified`()

    open fun setId(id: String?) {
        `realmSet$id`(id)
    }

    open fun setLastModified(lastModified: Date?) {
        `realmSet$lastModified`(lastModified)
    }

    override fun `realmGet$id`(): String? = id

    override fun `realmGet$lastModified`(): Date? = lastModified

    open fun `realmSet$id`(id: String?) {
        this.id = id
    }

    open fun `realmSet$lastModified`(lastModified: Date?) {
        this.lastModified = lastModified
    }
}
