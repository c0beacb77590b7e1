// Stand-in for Realm (io.realm.RealmMigration, DynamicRealm): the hook run when a database is opened with a newer schema version.
package io.realm

fun interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

/** The database being migrated, at its stored schema [version]. */
class DynamicRealm internal constructor(val version: Long)
