/*
 * Uses process_queue as a job queue: workers claim ENQUEUED rows in batches, count rows per
 * status, and delete every job of a workflow at once.
 */
package com.cs.beam.db.standard

import org.springframework.data.r2dbc.repository.Query
import org.springframework.data.repository.kotlin.CoroutineCrudRepository

interface WorkflowProcessQueueRepository : CoroutineCrudRepository<WorkflowProcessQueueEntity, Long> {

    // Claims up to :batch enqueued jobs, skipping rows locked by other pollers, and marks them as processing
    @Query(
        "WITH updated_jobs AS (SELECT id FROM process_queue WHERE status = 'ENQUEUED' ORDER BY created_at FOR UPDATE SKIP LOCKED LIMIT :batch ), " +
                "updated AS (UPDATE process_queue SET status = 'PROCESSING' WHERE id IN (SELECT id FROM updated_jobs) RETURNING * ) " +
                "SELECT * FROM updated ORDER BY created_at;"
    )
    /**
     * Locking, selecting and marking happen in one statement, so each row becomes PROCESSING under
     * the same lock that claimed it. RETURNING gives no order, hence the final sort; a batch of 0
     * claims nothing.
     */
    suspend fun pollJobs(batch: Long): List<WorkflowProcessQueueEntity>?

    @Query("select count(id) from process_queue where status = :status")
    suspend fun countByStatus(status: String): Long?

    @Query("delete from process_queue where workflow_id = :workflowId")
    suspend fun deleteByWorkflowId(workflowId: Long)
}
