/*
 * Reads and writes the app's default SharedPreferences for a given Context, fetching them again on
 * each call. Every write goes through edit, so a value read right after a write in the same
 * process is already the new one, while saving it to disk finishes later.
 */
package com.oblevex.justin.obscured

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * The app's settings file: the default SharedPreferences, the same file the settings screen
 * writes, so a switch there reads back through [AppPreferences].
 */
internal object PreferenceStore {

    private fun preferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Runs the change with a new editor as receiver, then saves with apply(), which does not block
     * the caller and reports no failed disk write.
     */
    private fun edit(context: Context, change: SharedPreferences.Editor.() -> Unit) =
        preferences(context).edit().apply(change).apply()

    fun clear(context: Context) = edit(context) { clear() }

    fun contains(context: Context, key: String): Boolean = preferences(context).contains(key)

    fun remove(context: Context, key: String) = edit(context) { remove(key) }

    /**
     * Gives back the default when the key is absent; a key stored under another type throws
     * ClassCastException.
     */
    fun getInt(context: Context, key: String, defaultValue: Int): Int = preferences(context).getInt(key, defaultValue)

    fun putInt(context: Context, key: String, value: Int) = edit(context) { putInt(key, value) }

    fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean =
        preferences(context).getBoolean(key, defaultValue)

    fun putBoolean(context: Context, key: String, value: Boolean) = edit(context) { putBoolean(key, value) }

    /** Non-null whenever [defaultValue] is. */
    @Suppress("UNCHECKED_CAST")
    fun <T : String?> getString(context: Context, key: String, defaultValue: T): T =
        preferences(context).getString(key, defaultValue) as T

    fun putString(context: Context, key: String, value: String?) = edit(context) { putString(key, value) }
}
