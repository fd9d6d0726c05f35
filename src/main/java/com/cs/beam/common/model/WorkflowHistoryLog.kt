/*
 * Sums up one workflow run's status, timing and API call count, with task records defaulting to an
 * empty list.
 */
package com.cs.beam.common.model

import java.time.LocalDateTime

data class WorkflowHistoryLog(
    val workflowId: Long?,
    val workflowName : String,
    val workflowType: String,
    val status: String?,
    val createdAt: LocalDateTime?,
    val duration: String,
    val totalAPICalls: Long,
    val taskList: List<TaskHistory> = emptyList()
)
