/*
 * Holds one task's recorded history, including its status, duration, API call count and log
 * entries.
 */
package com.cs.beam.common.model

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Null fields are left out of JSON output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class WorkflowStateHistory(
    val taskName: String?,
    val taskType: String?,
    val status: String?,
    val duration: String?,
    val totalAPICalls: Long,
    val logs: List<LogHistory> = emptyList()
)
