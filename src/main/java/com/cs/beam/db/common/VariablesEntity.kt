/*
 * Maps one row of the variables table for Spring Data R2DBC. Each row holds a workflow's variable
 * payload as a JSON string, which Jackson writes out unquoted, along with the last task name.
 */
package com.cs.beam.db.common

import com.fasterxml.jackson.annotation.JsonRawValue
import java.time.LocalDateTime
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Version
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.Table

/**
 * A null version marks the entity as new for insert, and updatedAt defaults to the time of
 * construction rather than the time of saving.
 */
@Table("variables")
data class VariablesEntity(
    @Id var id: Long? = null,

    @Column("workflow_id")
    var workflowId: Long,

    @Column("last_task_name")
    var lastTaskName: String,

    @JsonRawValue
    var data: String,

    @Version
    var version: Long? = null,

    @Column("created_at")
    var createdAt: LocalDateTime?,

    @Column("updated_at")
    var updatedAt: LocalDateTime? = LocalDateTime.now()
)
