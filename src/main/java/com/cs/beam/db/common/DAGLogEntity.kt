/*
 * Maps a dag_log row for Spring Data R2DBC, linking a stored graph string to a workflow id.
 */
package com.cs.beam.db.common

import com.fasterxml.jackson.annotation.JsonRawValue
import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.Table
import java.time.LocalDateTime

/**
 * Jackson writes graph verbatim, so it must already hold valid JSON. updatedAt defaults to
 * construction time.
 */
@Table("dag_log")
data class DAGLogEntity(
    @Id
    var id: Long? = null,

    @Column("workflow_id")
    var workflowId: Long,

    @Column("graph")
    @JsonRawValue
    var graph: String? = null,

    @Column("created_at")
    var createdAt: LocalDateTime?,

    @Column("updated_at")
    var updatedAt: LocalDateTime? = LocalDateTime.now()
)
