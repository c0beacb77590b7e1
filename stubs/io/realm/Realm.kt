// Stand-in for Realm (io.realm, Realm Java): an in-memory database, one store per database file, shared by every instance and thread of the process.
package io.realm

import android.content.Context
import android.os.Looper
import io.realm.exceptions.RealmException
import java.io.Closeable

/**
 * One open handle on a store ([RealmStore]). Objects are plain instances shared by every handle on
 * the same file; write transactions are serialised per store and roll back on cancel.
 */
class Realm private constructor(
    private val configuration: RealmConfiguration,
    private val store: RealmStore
) : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    var isClosed = false
        private set

    var isInTransaction = false
        private set

    fun beginTransaction() {
        checkOpen()
        if (!configuration.allowWritesOnUiThread && Looper.getMainLooper()?.isCurrentThread == true) {
            throw RealmException("Running transactions on the UI thread has been disabled.")
        }
        store.begin()
        isInTransaction = true
    }

    fun commitTransaction() {
        checkInTransaction()
        isInTransaction = false
        store.commit()
    }

    fun cancelTransaction() {
        checkInTransaction()
        isInTransaction = false
        store.cancel()
    }

    /** Runs [transaction] in a write transaction: committed when it returns, cancelled when it throws. */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
            commitTransaction()
        } catch (e: Throwable) {
            if (isInTransaction) {
                cancelTransaction()
            }
            throw e
        }
    }

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery { store.all(clazz) }
    }

    fun <E : RealmModel> createObject(clazz: Class<E>): E {
        checkInTransaction()
        return store.create(clazz, null, false)
    }

    /** Throws [io.realm.exceptions.RealmPrimaryKeyConstraintException] when the key is taken. */
    fun <E : RealmModel> createObject(clazz: Class<E>, primaryKeyValue: Any?): E {
        checkInTransaction()
        return store.create(clazz, primaryKeyValue, true)
    }

    /** Makes [realmObject] and every object it links to managed, and returns it. */
    fun <E : RealmModel> copyToRealm(realmObject: E): E {
        checkInTransaction()
        store.adopt(realmObject as RealmObject)
        return realmObject
    }

    fun delete(clazz: Class<out RealmModel>) {
        checkInTransaction()
        store.deleteClass(clazz)
    }

    fun deleteAll() {
        checkInTransaction()
        store.deleteAll()
    }

    /** Closing inside a write transaction cancels it. */
    override fun close() {
        if (isClosed) {
            return
        }
        if (isInTransaction) {
            cancelTransaction()
        }
        isClosed = true
    }

    private fun checkOpen() = check(!isClosed) { "This Realm instance has already been closed." }

    private fun checkInTransaction() {
        checkOpen()
        check(isInTransaction) { "Changing Realm data can only be done from inside a transaction." }
    }

    companion object {
        @Volatile
        private var applicationContext: Context? = null

        @Volatile
        private var defaultConfiguration: RealmConfiguration? = null

        @JvmStatic
        fun init(context: Context) {
            applicationContext = context.applicationContext ?: context
        }

        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): Realm =
            Realm(configuration, RealmStore.open(configuration))

        @JvmStatic
        fun getDefaultInstance(): Realm = getInstance(
            defaultConfiguration ?: throw IllegalStateException("Call `Realm.init(Context)` before calling this method.")
        )

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun removeDefaultConfiguration() {
            defaultConfiguration = null
        }

        internal fun context(): Context = applicationContext
            ?: throw IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration")
    }
}
