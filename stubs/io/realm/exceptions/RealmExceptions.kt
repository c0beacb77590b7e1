// Stand-in for Realm (io.realm.exceptions): the errors the in-memory database raises.
package io.realm.exceptions

open class RealmException(message: String) : RuntimeException(message)

class RealmPrimaryKeyConstraintException(message: String) : RealmException(message)

/** Raised when a database file is opened with another encryption key than the one it was made with. */
class RealmFileException(message: String) : RealmException(message)

class RealmMigrationNeededException(val path: String, message: String) : RuntimeException(message)
