package com.oblevex.justin.obscured

/**
 * The HCE stacks a reader may speak, as [StackVersionDetector] tells them from the reader's
 * first APDU. A known stack answers that APDU with its version bytes and status 90 00; the app
 * speaks one, the ISO 7816 stack ([HceStackISO7816] over [JustinProtocolManager]).
 */
enum class StackVersion(private val versionBytes: ByteArray?) {
    STACK_ISO7816(byteArrayOf(0x01, 0x00)),
    STACK_UNKNOWN(null);

    /**
     * The answer to the reader's first APDU: the version bytes followed by 90 00, or 6F 00 for
     * an unknown stack.
     */
    fun responseBytes(): ByteArray =
        versionBytes?.plus(byteArrayOf(0x90.toByte(), 0x00)) ?: byteArrayOf(0x6F, 0x00)
}
