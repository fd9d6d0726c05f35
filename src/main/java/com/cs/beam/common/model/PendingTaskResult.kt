/*
 * Groups a workflow's id and name with its list of task records.
 */
package com.cs.beam.common.model

data class PendingTaskResult(
    val workflowId: Long,
    val workflowName: String,
    val taskList: List<TaskHistory>
)
