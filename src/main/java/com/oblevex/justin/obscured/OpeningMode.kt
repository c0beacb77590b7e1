package com.oblevex.justin.obscured

/**
 * How a lock is opened: a plain opening or office mode (the door stays open until the next office
 * opening). [value] is the byte the office-mode tag carries ([KeyTags.addOfficeModeTag]).
 */
enum class OpeningMode(val value: Byte) {
    STANDARD_MODE(0x00),
    OFFICE_MODE(0x01)
}
