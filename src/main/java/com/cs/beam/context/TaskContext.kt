/*
 * Holds per-task state for one workflow state entity. Log entities made by createLogInstance are
 * buffered by appendLog until a caller reads or clears them. Distinct error strings are gathered,
 * and ids are resolved from the entity.
 */
package com.cs.beam.context

import com.cs.beam.db.common.LogsEntity
import com.cs.beam.db.common.WorkflowStateEntity
import java.time.LocalDateTime

class TaskContext(
    var workflowStateEntity: WorkflowStateEntity,
    private val workflowId: Long
) : Context {

    private val logList: MutableList<LogsEntity> = ArrayList(1)
    private lateinit var errorSet: MutableSet<String>

    fun addTaskError(vararg errors: String) {
        // The first call creates the set, later calls add to it
        if (!::errorSet.isInitialized){
            // toHashSet drops duplicates, so addTaskError("a", "a") stores a single entry.
            errorSet = errors.toHashSet()
        }else{
            errorSet.addAll(errors)
        }
    }

    fun isLogsExist(): Boolean {
        return logList.isNotEmpty()
    }

    fun createLogInstance(): LogsEntity {
        // The new log has a null id and four empty strings, and is not buffered until passed to
        // appendLog.
        return LogsEntity(null, workflowStateEntity.workflowId,
            workflowStateEntity.name, "", "", "", "", LocalDateTime.now())
    }

    fun appendLog(logsEntity: LogsEntity?){
        // A null argument is ignored, and updatedAt is reset to the moment of appending.
        logsEntity?.also {
            it.updatedAt = LocalDateTime.now()
            logList.add(it)
        }
    }

    fun getAllLogs(): List<LogsEntity> {
        // Returns the live list, so a later clearLogs also empties what the caller holds.
        return logList
    }

    fun clearLogs() {
        logList.clear()
    }

    override fun getId(): Long {
        return workflowStateEntity.id!!
    }

    override fun getProcessId(): String {
        // A child state reports its parent's id, and a top-level state reports the workflow id.
        return if (workflowStateEntity.parentId == null)  {
            workflowId.toString()
        }else{
            workflowStateEntity.parentId.toString()
        }

    }

    fun name(): String {
        return workflowStateEntity.name
    }

    fun type(): String {
        return workflowStateEntity.taskType
    }

}
