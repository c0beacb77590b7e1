package com.oblevex.justin.obscured

import android.util.Base64

/**
 * The service sends a key image as the Base64 text of its BER-TLV bytes; [DigitalKey] reads the
 * same bytes as hex text ([TagIds] tells the layout).
 */
internal object ImageDecoder {

    fun decode(image: String?): String? =
        image?.let { ByteArrays.toHex(Base64.decode(it, Base64.DEFAULT)) }
}
