package com.oblevex.justin.obscured

/**
 * Hex text to bytes; the way back is [ByteArrays.toHex].
 */
internal object HexUtils {

    /**
     * Decodes hex text (either case, two digits a byte) into bytes.
     *
     * @throws IllegalArgumentException when the text is not hex or has an odd length
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun toBytes(hex: String): ByteArray = hex.hexToByteArray()

    /**
     * True when [text] is whole bytes of hex digits.
     */
    fun isHex(text: String): Boolean =
        text.length % 2 == 0 && text.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    /**
     * True when [text] is exactly one byte of hex digits.
     */
    fun isHexByte(text: String): Boolean = text.length == 2 && isHex(text)

    /**
     * Decodes one byte of hex digits.
     */
    fun toByte(hex: String): Byte = toBytes(hex).single()
}

/**
 * [ByteArrays.toHex] of this array.
 */
internal fun ByteArray.toHex(): String = ByteArrays.toHex(this)
