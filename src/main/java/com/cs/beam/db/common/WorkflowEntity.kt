/*
 * Maps one row of the workflow table for Spring Data R2DBC. The resource id is stored in column
 * rid and the workflow type in column type.
 */
package com.cs.beam.db.common

import java.time.LocalDateTime
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Version
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.Table

/**
 * A null id or version marks the entity as new for insert, and updatedAt is set when the object is
 * built, not when it is saved.
 */
@Table("workflow")
data class WorkflowEntity(
    @Id var id: Long? = null,

    var name: String,

    @Column("rid")
    var resourceId: String,

    @Column("type")
    var workflowType: String,

    var status: String,

    @Version
    var version: Long? = null,

    @Column("created_at")
    var createdAt: LocalDateTime?,

    @Column("updated_at")
    var updatedAt: LocalDateTime? = LocalDateTime.now()
)
