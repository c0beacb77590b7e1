/*
 * Builds key images as hex TLV strings and checks how DigitalKey parses, serializes, validates and
 * merges them, and how KeyTags adds and removes the office-mode tag. Raw entries are a tag, a
 * one-byte length and a value; general-purpose entries wrap a permission byte and one inner TLV
 * under tag 07. Comparisons go through serialize and hex tag ids, so parsing and writing must
 * agree byte for byte.
 */
package com.oblevex.justin.obscured

import android.app.Application
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Key images written out byte by byte from the layout [TagIds] documents. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DigitalKeyTest {

    /**
     * The length byte counts bytes, which is half the hex digits: tlv("03", "BEEF") gives
     * "0302BEEF".
     */
    private fun tlv(tag: String, value: String) = tag + "%02X".format(value.length / 2) + value
    /**
     * gp(0x05, "10", "112233") gives "0706051003112233": six inner bytes, with the permission byte
     * first.
     */
    private fun gp(permissions: Int, tag: String, value: String) = tlv("07", "%02X".format(permissions) + tlv(tag, value))
    private fun id(bytes: ByteArray) = TagId(bytes)
    private fun DigitalKey.hex(bytes: ByteArray) = getTag(id(bytes))?.value()

    private val auth = "000102030405060708090A0B0C0D0E0F"
    private fun raw(root: String) = tlv("01", root) + tlv("02", auth) + tlv("03", "BEEF")

    @Test
    fun parsesAndSerializesTheKeyImage() {
        val image = raw("0A0B") + gp(0x05, "10", "112233") + gp(0x2A, "11", auth) + gp(0x00, "13", "")
        val key = DigitalKey(image)

        assertEquals(image, key.serialize())
        // Tags 04 and 05 are listed though the image lacks them, yet serialize returned the image
        // unchanged, so parsing adds them without writing them back.
        assertEquals(setOf("01", "02", "03", "04", "05", "10", "11", "13"), key.tagIds.map { ByteArrays.toHex(it.bytes) }.toSet())
        val root = key.getTag(id(TagIds.getRootTag()))!!
        assertTrue(root.isRaw)
        assertEquals("0A0B", root.value())
        val lpr = key.getTag(id(TagIds.lpr()))!!
        assertFalse(lpr.isRaw)
        // Permission byte 0x05 on tag 10 reads as these two flags, and 0x2A on tag 11 reads as the
        // three below.
        assertEquals(listOf(Tag.Permission.READ_WITHOUT_SECURITY, Tag.Permission.READABLE), lpr.permissions)
        assertEquals(listOf(Tag.Permission.WRITE_WITHOUT_SECURITY, Tag.Permission.WRITABLE, Tag.Permission.OVERWRITE_IF_PRESENT),
            key.getTag(id(TagIds.mac()))!!.permissions)
        assertArrayEquals(byteArrayOf(), key.getTag(id(TagIds.getUserTag()))!!.data)
        assertTrue(key.hasValidKeys())
        // The same layout with a two-byte tag 02 value fails the check that the 16-byte auth above
        // passes.
        assertFalse(DigitalKey(tlv("01", "0A") + tlv("02", "0001") + tlv("03", "BEEF")).hasValidKeys())

        // A general-purpose entry cannot stand in for a raw or known tag, nor hold two TLVs.
        val shadowed = DigitalKey(raw("0A") + gp(0x01, "01", "FF") + gp(0x01, "06", "01") + tlv("07", "01" + tlv("12", "01") + tlv("12", "02")))
        assertEquals("0A", shadowed.hex(TagIds.getRootTag()))
        assertNull(shadowed.getTag(id(TagIds.getOfficeModeTag())))
        assertNull(shadowed.getTag(id(TagIds.kn())))
    }

    @Test
    fun rejectsImagesThatAreNotKeys() {
        // Non-hex text, an odd digit count, an image without tag 03, and a trailing entry whose
        // length 05 overruns its single value byte all fail with error code 402.
        for (bad in listOf("XYZ", "0", tlv("01", "0A") + tlv("02", auth), raw("0A") + "1305AA")) {
            val e = assertThrows(bad, JustinException::class.java) { DigitalKey(bad) }
            assertEquals(402, e.errorCode)
        }
    }

    @Test
    fun mergeFollowsTheTagRules() {
        // Remote 0x21 on tag 10 lets the update overwrite it, while remote 0x01 on tag 12 keeps
        // the local 22, and local 0x10 on tag 13 removes it when the update lacks it.
        val local = DigitalKey(raw("AA") + gp(0x01, "10", "11") + gp(0x01, "12", "22") + gp(0x10, "13", "01") + gp(0x01, "14", "44"))
        val remote = DigitalKey(raw("BB") + gp(0x21, "10", "99") + gp(0x01, "11", "55") + gp(0x01, "12", "33"))

        val merged = local.merge(remote)

        // Raw tags follow the update; 10 is overwritten (its update says so), 12 is kept, 13 goes
        // (absent and REMOVE_IF_ABSENT), 14 stays (absent without it) and 11 is new.
        assertEquals(raw("BB") + gp(0x21, "10", "99") + gp(0x01, "11", "55") + gp(0x01, "12", "22") + gp(0x01, "14", "44"),
            merged.serialize())
        assertTrue(merged.hasTag(id(TagIds.getOwnerTag())))
    }

    @Test
    fun officeModeAddsAReadableModeTagThatIsNeverStored() {
        val image = raw("0A") + gp(0x05, "10", "112233")
        val standard = DigitalKey(image)
        KeyTags.addOfficeModeTag(standard, OpeningMode.STANDARD_MODE)
        assertNull(standard.getTag(id(TagIds.getOfficeModeTag())))

        val office = DigitalKey(image)
        KeyTags.addOfficeModeTag(office, OpeningMode.OFFICE_MODE)
        val mode = office.getTag(id(TagIds.getOfficeModeTag()))!!
        assertArrayEquals(byteArrayOf(OpeningMode.OFFICE_MODE.value), mode.data)
        assertEquals(listOf(Tag.Permission.READABLE), mode.permissions)
        assertEquals(image, office.serialize())

        // removeUnknownTags drops the mode tag together with the parse-added 04 and 05, leaving
        // the three raw tags and tag 10.
        KeyTags.removeUnknownTags(office)
        assertEquals(setOf("01", "02", "03", "10"), office.tagIds.map { ByteArrays.toHex(it.bytes) }.toSet())
    }
}
