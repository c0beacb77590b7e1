package com.oblevex.justin.obscured

/**
 * The tag ids of a digital key: the one definition that the app, the cloud service stand-in
 * (which issues keys), the BLE lock stand-in and the NFC reader stand-in share.
 *
 * A key image ([DigitalKey], [KeyTags]) is the hex text of a run of BER-TLVs (universal class,
 * primitive form, definite lengths):
 * - root (01), auth (02) and secondary auth (03) at the top level, each holding its raw value;
 * - every other tag inside a general-purpose TLV (07) whose value is one permission byte (the
 *   [Tag.Permission] masks OR'd together) followed by one TLV of the tag's own number and value.
 *
 * Owner (04), user (05) and office mode (06) are known tags: never stored in an image, the first
 * two are always present and empty in a parsed key, the third is added for an office-mode
 * opening. Auth holds the key's 16-byte key and secondary auth its second key
 * ([TagMap.hasValidKeys]). The BLE lock exchange sends the value of [lpr] and signs the lock's
 * nonce with the value of [mac] (16 bytes, an AES-128 key). The NFC protocol reads and writes a
 * tag by its one-byte id: [kn] is the tag the NFC stack hands out as kN, and the reader writes
 * its audit to [audit] (result byte and TLVs) or [legacyAudit] (29 bytes).
 *
 * An id is the big-endian bytes of the tag number ([TagId]).
 */
object TagIds {

    fun getRootTag(): ByteArray = byteArrayOf(0x01)

    fun getAuthTag(): ByteArray = byteArrayOf(0x02)

    fun getSecondaryAuthTag(): ByteArray = byteArrayOf(0x03)

    fun getOwnerTag(): ByteArray = byteArrayOf(0x04)

    fun getUserTag(): ByteArray = byteArrayOf(0x05)

    fun getOfficeModeTag(): ByteArray = byteArrayOf(0x06)

    fun getGeneralPurposeTag(): ByteArray = byteArrayOf(0x07)

    fun lpr(): ByteArray = byteArrayOf(0x10)

    fun mac(): ByteArray = byteArrayOf(0x11)

    fun kn(): ByteArray = byteArrayOf(0x12)

    fun audit(): ByteArray = byteArrayOf(0x13)

    fun legacyAudit(): ByteArray = byteArrayOf(0x14)
}
