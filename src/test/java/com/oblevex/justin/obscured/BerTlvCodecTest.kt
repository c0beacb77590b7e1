/*
 * Encodes five TLVs that mix short and multi-byte tags and lengths and a context-specific
 * constructed tag. It checks the exact hex and parses it back, including the offset and limit
 * arguments. Malformed inputs must throw IllegalArgumentException.
 */
package com.oblevex.justin.obscured

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BerTlvCodecTest {

    private val codec = BerTlvCodec()
    private val long300 = ByteArray(300) { it.toByte() }

    @Test
    fun encodesShortAndLongFormsAndParsesThemBack() {
        val tlvs = listOf(
            Tlv(5, byteArrayOf(0xAA.toByte())),
            Tlv(31, byteArrayOf()),
            Tlv(200, byteArrayOf(0x01, 0x02)),
            Tlv(TagClass.ContextSpecific, TagForm.Constructed, 1, ByteArray(130)),
            Tlv(0x13, long300)
        )
        val encoded = codec.encodeTlvs(tlvs)
        // Tag 31 needs the 0x1F marker and a second byte. Tag 200 becomes 81 48 (1×128+72).
        // Context-specific constructed tag 1 is A1. Length 130 becomes 81 82, and length 300
        // becomes 82 01 2C.
        val expected = "0501AA" + "1F1F00" + "1F8148020102" + "A18182" + "00".repeat(130) +
            "1382012C" + ByteArrays.toHex(long300)
        assertEquals(expected, ByteArrays.toHex(encoded))

        val parsed = codec.parseTlvs(encoded)
        assertEquals(listOf(5L, 31L, 200L, 1L, 0x13L), parsed.map { it.tag })
        assertEquals(TagClass.ContextSpecific, parsed[3].tagClass)
        assertEquals(TagForm.Constructed, parsed[3].encodingType)
        assertEquals(TagClass.Universal, parsed[0].tagClass)
        assertArrayEquals(long300, parsed[4].value)
        assertArrayEquals(byteArrayOf(0x01, 0x02), parsed[2].value)
        // An offset skips leading bytes and a limit stops early.
        assertEquals(listOf(0x13L), codec.parseTlvs(byteArrayOf(0x7F) + codec.encodeTlvs(tlvs.takeLast(1)), 1).map { it.tag })
        assertEquals(2, codec.parseTlvs(encoded, 0, 2).size)
    }

    @Test
    fun rejectsMalformedInput() {
        // The cases are: a length of 5 with only 2 value bytes, a multi-byte tag cut short, a tag
        // with no length byte, and a five-byte length field.
        for (bad in listOf("0305AABB", "1F81", "05", "0585000000000001AA")) {
            assertThrows(bad, IllegalArgumentException::class.java) { codec.parseTlvs(HexUtils.toBytes(bad)) }
        }
    }
}
