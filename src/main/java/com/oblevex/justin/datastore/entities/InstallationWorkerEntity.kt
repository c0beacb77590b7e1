/*
 * Stores only an installation id in Realm, as the primary key, and the id is null on a new
 * instance. realmSet$installationId is the only way to set it, and getInstallationId reads it
 * through realmGet$ so a managed proxy can supply the stored value.
 */
package com.oblevex.justin.datastore.entities

import io.realm.com_oblevex_justin_datastore_entities_InstallationWorkerEntityRealmProxyInterface
import io.realm.internal.RealmObjectProxy
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class InstallationWorkerEntity(

) : RealmObject(), com_oblevex_justin_datastore_entities_InstallationWorkerEntityRealmProxyInterface {
    /**
     * Because this is the primary key, Realm keeps at most one row per installation id.
     */
    @PrimaryKey private var installationId : String? = null
    init {
        if (this is RealmObjectProxy) {
            this.`realm$injectObjectContext`()
        }
    }

    fun getInstallationId(): String? = `realmGet$installationId`()

    override fun `realmGet$installationId`(): String? = installationId

    open fun `realmSet$installationId`(installationId: String?) {
        this.installationId = installationId
    }
}
