package com.oblevex.justin.obscured

/**
 * How to open: plain or office mode ([openingMode]) and the lock protocol to look for.
 */
class UnlockingParams private constructor(
    val openingMode: OpeningMode,
    val protocolVersion: ProtocolVersion
) {

    /**
     * Builds [UnlockingParams]; a plain opening with [ProtocolVersion.V1] unless told otherwise.
     * One builder may serve many openings, each [build] taking the values set at that moment.
     */
    class Builder {
        private var openingMode = OpeningMode.STANDARD_MODE
        private var protocolVersion = ProtocolVersion.V1

        fun setOpeningMode(openingMode: OpeningMode): Builder {
            this.openingMode = openingMode
            return this
        }

        fun withProtocol(protocolVersion: ProtocolVersion): Builder {
            this.protocolVersion = protocolVersion
            return this
        }

        fun build(): UnlockingParams = UnlockingParams(openingMode, protocolVersion)
    }
}
