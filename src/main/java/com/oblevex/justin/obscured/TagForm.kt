package com.oblevex.justin.obscured

/**
 * contentType holds the form as a byte value: 0 for primitive, 1 for constructed.
 */
internal enum class TagForm(val contentType: Byte) {
    /**
     * Tag form - primitive (0)
     */
    Primitive(0),

    /**
     * Tag form - constructed (1)
     */
    Constructed(1);
}
