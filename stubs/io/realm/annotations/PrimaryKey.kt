// Stand-in for Realm (io.realm.annotations.PrimaryKey): marks the field createObject(Class, key) sets and keeps unique.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
