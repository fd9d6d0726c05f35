/*
 * Coroutine repository over dag_log that adds a lookup by workflow and a delete that removes every
 * log row belonging to one workflow.
 */
package com.cs.beam.db.common

import org.springframework.data.r2dbc.repository.Query
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.stereotype.Repository

@Repository
interface DagLogsRepository : CoroutineCrudRepository<DAGLogEntity, Long> {
    /**
     * Several rows can share a workflow id. This returns only the most recently updated one, or
     * null when none exist.
     */
    @Query("select * from dag_log where workflow_id = :workflowId order by updated_at desc limit 1")
    suspend fun findByWorkflowId(workflowId: Long) : DAGLogEntity?

    @Query("delete from dag_log where workflow_id = :workflowId")
    suspend fun deleteByWorkflowId(workflowId: Long)
}
