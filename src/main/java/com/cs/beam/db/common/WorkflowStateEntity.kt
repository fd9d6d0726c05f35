/*
 * Maps one row of the state table: a named task of a workflow with its type, status, optional
 * parent row and a dependant states string. The @Version field makes a save of a stale copy fail
 * rather than overwrite newer data.
 */
package com.cs.beam.db.common

import java.time.LocalDateTime
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Version
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.Table

/**
 * A null id or version makes Spring Data treat the instance as new and insert it; afterwards the
 * version is bumped on each update.
 */
@Table(name = "state")
data class WorkflowStateEntity(
    @Id var id: Long? = null,
    @Column(value = "workflow_id") var workflowId: Long,
    @Column(value = "parent_id") var parentId: Long? = null,
    @Column("dependant_states") var dependantStates: String? = null,
    var name: String,
    @Column(value = "type") var taskType: String,
    var status: String,
    @Version var version: Long? = null,
    @Column(value = "created_at") var createdAt: LocalDateTime?,
    @Column(value = "updated_at") var updatedAt: LocalDateTime? = LocalDateTime.now()
)
