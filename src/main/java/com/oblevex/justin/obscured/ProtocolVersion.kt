package com.oblevex.justin.obscured

import java.nio.ByteBuffer
import java.util.UUID

/**
 * The lock protocol an opening looks for: [V1] is the legacy exchange ([BleAccessProcess]) on the
 * unlock service [UnlockServiceUuid].
 */
enum class ProtocolVersion {
    V1;

    /**
     * The service the locks of this protocol advertise.
     */
    internal fun serviceUuid(): UUID =
        ByteBuffer.wrap(UnlockServiceUuid.serviceUuidBytes).let { UUID(it.long, it.long) }
}
