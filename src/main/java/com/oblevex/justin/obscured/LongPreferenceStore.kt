/*
 * Looks up long values by key as a nullable Long and takes one optional listener.
 */
package com.oblevex.justin.obscured

interface LongPreferenceStore {

    fun getLong(key: String): Long?


    fun setListener(listener: PreferenceListener?)

}
