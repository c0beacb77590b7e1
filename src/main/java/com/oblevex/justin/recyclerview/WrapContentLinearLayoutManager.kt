package com.oblevex.justin.recyclerview

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oblevex.justin.obscured.LogWriterFactory
import com.oblevex.justin.obscured.LogWriter

/**
 * A vertical LinearLayoutManager for a list whose items change from other threads: a layout pass
 * that meets an item count that changed under it (IndexOutOfBoundsException) is logged and
 * dropped, and the next notification lays the list out again.
 */
class WrapContentLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    private val logger: LogWriter = LogWriterFactory.getLogger(WrapContentLinearLayoutManager::class.java)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            logger.error("List layout skipped: the items changed during layout", e)
        }
    }
}
