/*
 * Sums up one task's id, name, type, status and duration, and Jackson skips null fields in JSON.
 */
package com.cs.beam.common.model

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class TaskHistory(
    val taskId: Long?,
    val taskName: String?,
    val taskType: String?,
    val status: String?,
    val duration: String?
)
