/*
 * A coroutine repository for workflow rows that adds a lookup by resource id.
 */
package com.cs.beam.db.common

import org.springframework.data.r2dbc.repository.Query
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.stereotype.Repository

@Repository
interface WorkflowRepository: CoroutineCrudRepository<WorkflowEntity, Long> {

    /**
     * Several rows may share a rid, so only the most recently updated one is returned, or null if
     * none exists.
     */
    @Query("select * from workflow where rid = :resourceId order by updated_at desc limit 1")
    suspend fun findByResourceId(resourceId: String): WorkflowEntity?
}
