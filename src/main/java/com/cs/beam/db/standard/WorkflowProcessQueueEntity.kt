/*
 * Maps one row of process_queue, a named job for a workflow that pollJobs moves from ENQUEUED to
 * PROCESSING. Name and status are read-only, so a status change needs a copied instance.
 */
package com.cs.beam.db.standard

import java.time.LocalDateTime
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Version
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.Table

@Table(name = "process_queue")
data class WorkflowProcessQueueEntity(
    @Id var id: Long? = null,
    @Column(value = "workflow_id") var workflowId: Long,
    val name: String,
    val status: String,
    @Version var version: Long? = null,
    @Column(value = "created_at") var createdAt: LocalDateTime?,
    @Column(value = "updated_at") var updatedAt: LocalDateTime? = LocalDateTime.now()
)
