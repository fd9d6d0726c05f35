/*
 * Maps one row of the logs table, recording a task's URL, request type, request body and response
 * under a workflow id.
 */
package com.cs.beam.db.common

import com.fasterxml.jackson.annotation.JsonRawValue
import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.Table
import java.time.LocalDateTime

/**
 * Jackson emits request unquoted, so it must hold valid JSON text. response has no such
 * annotation, and updatedAt defaults to construction time.
 */
@Table("logs")
data class LogsEntity(
    @Id
    var id: Long? = null,

    @Column("workflow_id")
    var workflowId: Long,

    @Column("task_name")
    var taskName: String,

    var url: String,

    @Column("request_type")
    var requestType: String,

    @JsonRawValue
    var request: String,

    var response: String,

    @Column("created_at")
    var createdAt: LocalDateTime?,

    @Column("updated_at")
    var updatedAt: LocalDateTime? = LocalDateTime.now()
)
