/*
 * Work lifecycle states, where only succeeded, failed and cancelled count as finished.
 */
package com.oblevex.justin.obscured

enum class WorkState {
    ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED;

    val isFinished get() = this == SUCCEEDED || this == FAILED || this == CANCELLED
}
