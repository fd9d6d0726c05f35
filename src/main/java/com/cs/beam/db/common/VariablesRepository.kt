/*
 * A coroutine repository for variables rows that adds a lookup of the newest row for a workflow.
 */
package com.cs.beam.db.common

import org.springframework.data.r2dbc.repository.Query
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.stereotype.Repository

@Repository
interface VariablesRepository: CoroutineCrudRepository<VariablesEntity, Long> {

    /**
     * Returns the row with the latest updated_at, or null when the workflow has no rows.
     */
    @Query("select * from variables where workflow_id = :workflowId order by updated_at desc limit 1")
    suspend fun findByWorkflowId(workflowId: Long): VariablesEntity?
}
