/*
 * Sends every dispatched block to TaskScheduler under the blocking task context; dispatch and
 * dispatchYield differ only in the boolean they pass.
 */
package com.oblevex.justin.obscured

/**
 * Dispatcher that hands its tasks to the shared scheduler in the blocking task context.
 */
class IoDispatcher : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        TaskScheduler.dispatchTask(block, TaskDefaults.blockingContext, true)
    }

    override fun dispatchYield(context: CoroutineContext, block: Runnable) {
        TaskScheduler.dispatchTask(block, TaskDefaults.blockingContext, false)
    }

    override fun limitedParallelism(parallelism: Int): CoroutineDispatcher {
        ParallelismChecks.checkParallelism(parallelism)
        // A request at or above maxPoolSize returns this same dispatcher; only smaller values get
        // a limited view from the superclass.
        return if (parallelism >= TaskDefaults.maxPoolSize) this else super.limitedParallelism(parallelism)
    }

    companion object {
        @JvmField
        val instance = IoDispatcher()
    }
}
