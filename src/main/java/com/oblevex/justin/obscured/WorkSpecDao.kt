/*
 * Declares the storage contract for WorkSpec records addressed by string id: lookups by state,
 * name, id or start time, writes of state, output, priority, period start and run attempt count,
 * and counts of running or unfinished work.
 */
package com.oblevex.justin.obscured

import android.annotation.SuppressLint
import androidx.work.Data

/**
 * Data access operations for [WorkSpec]s.
 */
@SuppressLint("UnknownNullness")
interface WorkSpecDao {
    fun getEnqueuedWork(): List<WorkSpec>

    fun getEligibleWorkForScheduling(schedulerLimit: Int): List<WorkSpec>

    val allEligibleWorkSpecsForScheduling: List<WorkSpec>

    fun getWorkSpecIdsWithName(name: String?): List<String>

    fun getWorkInfoPojosForName(name: String?): List<WorkSpec.WorkInfoPojo>

    fun getUnfinishedWorkWithId(id: String?): Int

    fun getWorkSpec(id: String): WorkSpec

    /**
     * Unlike getWorkSpec, whose return type is non-null, this lookup may yield null.
     */
    fun getState(id: String): WorkState?

    fun insertWorkSpec(workSpec: WorkSpec)

    fun updateWorkSpec(workSpec: WorkSpec)

    fun delete(id: String)

    fun getRunningWorkCount(): Int

    fun hasUnfinishedWork(): Boolean

    /**
     * Takes the new state first and the id second, the reverse of the other setters, and returns
     * an Int result.
     */
    fun setState(state: WorkState?, id: String): Int

    fun setOutput(id: String, output: Data?)

    val allUnfinishedWork: List<WorkSpec>

    fun getAllEnqueuedWork(maxLimit: Int): List<WorkSpec>

    fun setPriority(id: String, priority: Int)

    fun markWorkCompleted(id: String)

    fun setPeriodStartTime(id: String, startTime: Long)

    fun updateNextScheduleTime(id: String, startTime: Long): Int

    fun setRunAttemptCount(id: String, runAttemptCount: Int)

    fun getRunAttemptCount(id: String): Int

    fun getUnfinishedWorkCount(): Int

    fun getInputsFromPrerequisites(id: String?): List<Data>

    fun getPeriodCount(id: String): Int

    fun getWorkStartingAt(startingAt: Long): List<WorkSpec>
}
