/*
 * Realm object for a key: its cardholder type, display text, activation and expiration dates,
 * hotel room and image.
 */
package com.oblevex.justin.datastore.entities

import com.oblevex.justin.models.key.Key
import io.realm.RealmObject
import java.util.Date

open class KeyEntity : RealmObject() {

    // Stored as the enum's name
    private var cardholderType: String? = null

    /**
     * Turns the stored name back into the enum with valueOf, which throws IllegalArgumentException
     * if no constant matches.
     */
    fun getCardholderType(): Key.CardholderType? =
        cardholderType?.let { Key.CardholderType.valueOf(it) }

    fun setCardholderType(type: Key.CardholderType?) {
        cardholderType = type?.toString()
    }

    open var displayText: String? = null

    open var activationDate: Date? = null

    open var expirationDate: Date? = null

    open var hotelRoom: String? = null

    open var image: String? = null
}
