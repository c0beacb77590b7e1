/*
 * Exposes one log tag, built once by Logger.tagWithPrefix, for shared use.
 */
package com.oblevex.justin.obscured

object ConstraintTrackerLog {
    @JvmStatic
    val tag: String = Logger.tagWithPrefix("BrdcstRcvrCnstrntTrckr")
}
