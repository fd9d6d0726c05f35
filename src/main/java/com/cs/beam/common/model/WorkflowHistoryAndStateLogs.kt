/*
 * Sums up one workflow run's status, timing and API call count, with state history entries
 * defaulting to empty.
 */
package com.cs.beam.common.model

import java.time.LocalDateTime

data class WorkflowHistoryAndStateLogs(
    val workflowId: Long?,
    val workflowName: String,
    val workflowType: String,
    val status: String?,
    val createdAt: LocalDateTime?,
    val duration: String,
    val totalAPICalls: Long,
    val stateAndLogs: List<WorkflowStateHistory> = emptyList()
)
