package com.oblevex.justin.obscured

import io.realm.DynamicRealm
import io.realm.RealmMigration

/**
 * Brings a stored database up to the schema [DatabaseManager] opens (version 6). No earlier schema
 * is known to this code, so an older database is refused rather than opened with a wrong layout.
 */
class DatabaseMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        if (oldVersion < newVersion) {
            throw IllegalStateException("No migration from schema version $oldVersion to $newVersion")
        }
    }
}
