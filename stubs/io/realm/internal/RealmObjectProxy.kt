// Stand-in for Realm (io.realm.internal.RealmObjectProxy): implemented by Realm's generated proxies; the in-memory database makes none.
package io.realm.internal

interface RealmObjectProxy {
    fun `realm$injectObjectContext`()
}
