package com.oblevex.justin.obscured

/**
 * BLE service UUID as raw bytes.
 */
internal object UnlockServiceUuid {
    /**
     * With the dashes removed there are 32 hex digits, which decode to 16 bytes.
     */
    val serviceUuidBytes: ByteArray =
        HexUtils.toBytes("B6E60001-E2E3-BC82-4C72-929D0D29CA17".replace("-", ""))
}
