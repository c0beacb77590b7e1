/*
 * When quota runs out, either run the request non-expedited or drop it.
 */
package com.oblevex.justin.obscured

enum class OutOfQuotaPolicy {
    RUN_AS_NON_EXPEDITED_WORK_REQUEST,

    DROP_WORK_REQUEST
}
