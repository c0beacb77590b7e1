/*
 * Wraps a Runnable as a dispatched task that reports completion to its task context once the block
 * has run.
 */
package com.oblevex.justin.obscured

class BlockTask(
    val block: Runnable,
    submissionTime: Long,
    taskContext: TaskContext
) : BaseDispatchedTask(submissionTime, taskContext) {
    override fun run() {
        try {
            block.run()
        } finally {
            // This is in a finally block, so afterTask still runs when the block throws, and the
            // exception still propagates.
            taskContext.afterTask()
        }
    }
    override fun toString(): String {
        return "Task[${ObjectDescriber.simpleName(block)}@"+
                "${ObjectDescriber.hexAddress(block)}, "+
                "$submissionTime, "+
                "$taskContext]"
    }
}
