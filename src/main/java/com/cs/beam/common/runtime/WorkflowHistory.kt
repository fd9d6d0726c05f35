/*
 * Read-only queries over recorded workflow runs, each keyed by a numeric workflow id or by a
 * resource id string. Most lookups come in pairs, one for each key type, and return a history log,
 * the history together with its state logs, or the pending task. A single task's history takes
 * both the workflow id and the task id.
 */
package com.cs.beam.common.runtime

import com.cs.beam.common.model.PendingTaskResult
import com.cs.beam.common.model.WorkflowHistoryAndStateLogs
import com.cs.beam.common.model.WorkflowHistoryLog
import com.cs.beam.common.model.WorkflowStateHistory

interface WorkflowHistory {

    /**
     * onlyTasks defaults to true here and in getWorkflowHistory, so callers must pass false
     * explicitly to change it.
     */
    suspend fun getWorkflowHistoryByResourceId(resourceId: String, onlyTasks: Boolean = true): WorkflowHistoryLog

    suspend fun getWorkflowHistory(workflowId: Long, onlyTasks: Boolean = true): WorkflowHistoryLog

    suspend fun getWorkflowHistoryAndStateLogs(resourceId: String): WorkflowHistoryAndStateLogs

    suspend fun getWorkflowHistoryAndStateLogs(workflowId: Long): WorkflowHistoryAndStateLogs

    suspend fun getTaskHistory(workflowId: Long, taskId: Long): WorkflowStateHistory

    suspend fun getPendingTask(workflowId: Long): PendingTaskResult

    suspend fun getPendingTaskByResourceId(resourceId: String): PendingTaskResult
}
