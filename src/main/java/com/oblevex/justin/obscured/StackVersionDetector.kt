package com.oblevex.justin.obscured

/**
 * Tells from the reader's first APDU which stack it speaks: a SELECT by name of the app's [AID]
 * (`00 A4 04 00 Lc AID [Le]`, the command Android routes to the HCE service) opens the ISO 7816
 * stack; anything else is [StackVersion.STACK_UNKNOWN].
 */
class StackVersionDetector {

    fun detect(apdu: ByteArray): StackVersion {
        val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, AID.size.toByte()) + AID
        val isSelect = apdu.size >= select.size && apdu.size <= select.size + 1 &&
            apdu.copyOfRange(0, select.size).contentEquals(select)
        return if (isSelect) StackVersion.STACK_ISO7816 else StackVersion.STACK_UNKNOWN
    }

    companion object {
        /**
         * The application id the HCE service is registered for (res/xml/apduservice.xml).
         */
        val AID: ByteArray = HexUtils.toBytes("F04A555354494E")
    }
}
