// Stand-in for Realm (io.realm.RealmModel, RealmObject): base of the stored entities.
package io.realm

interface RealmModel

/**
 * An entity is managed once a store holds it (createObject, copyToRealm, or linked from a managed
 * object at commit); deleting it, or cancelling the transaction that made it, leaves it invalid.
 */
abstract class RealmObject : RealmModel {
    @JvmField
    @Transient
    internal var realmStore: RealmStore? = null

    /** Unmanaged objects are always valid. */
    val isValid: Boolean
        get() = realmStore?.isManaged(this) ?: true

    /** Also unlinks the object from every managed object and list that refers to it. */
    fun deleteFromRealm() {
        val store = realmStore ?: throw IllegalStateException("Object not managed by Realm, so it cannot be removed.")
        store.delete(this)
    }
}
