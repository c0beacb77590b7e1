/*
 * Maps a WorkSpec to a WorkInfo that holds just its id and state.
 */
package com.oblevex.justin.obscured

internal fun WorkSpec.toWorkInfo() = WorkInfo(this.id, this.state)
