package com.oblevex.justin.datastore.entities

import com.oblevex.justin.obscured.InstallationWorkerEntityInterface
import com.oblevex.justin.obscured.RealmManagedObject
import com.oblevex.justin.obscured.RealmObjectBase

/**
 * Holds only an installationId. It can be read publicly but has no public setter, only
 * realmSet$installationId.
 */
open class InstallationWorkerEntity(

) : RealmObjectBase(), InstallationWorkerEntityInterface {
    private var installationId : String? = null
    init {
        if (this is RealmManagedObject) {
            this.realmInit()
        }
    }

    fun getInstallationId(): String? = `realmGet$installationId`()

    override fun `realmGet$installationId`(): String? = installationId

    open fun `realmSet$installationId`(installationId: String?) {
        this.installationId = installationId
    }
}
