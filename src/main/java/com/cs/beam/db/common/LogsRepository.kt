/*
 * Coroutine repository over the logs table with two workflow-scoped reads: a row count and the
 * rows for one task name.
 */
package com.cs.beam.db.common

import org.springframework.data.r2dbc.repository.Query
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.stereotype.Repository

@Repository
interface LogsRepository : CoroutineCrudRepository<LogsEntity, Long> {
    /**
     * Counts a workflow's log rows. getLogsByTaskName below returns all rows matching both
     * workflow and task, with no declared order.
     */
    @Query("select count(id) from logs where workflow_id = :workflowId")
    suspend fun getLogCountByWorkflowId(workflowId: Long): Long?

    @Query("select * from logs where workflow_id = :workflowId and task_name = :taskName")
    suspend fun getLogsByTaskName(workflowId: Long, taskName: String): List<LogsEntity>?
}
