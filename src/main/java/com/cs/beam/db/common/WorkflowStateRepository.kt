/*
 * Reads state rows of a workflow through coroutine Spring Data R2DBC queries written as raw SQL,
 * while saving and deleting come from CoroutineCrudRepository. Most queries sort by created_at so
 * callers get tasks in creation order; findWorkflowByIds sorts by id instead. Status filters
 * compare against single-letter codes, so they only match rows whose writers store those exact
 * letters.
 */
package com.cs.beam.db.common

import org.springframework.data.r2dbc.repository.Query
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import org.springframework.stereotype.Repository

/**
 * Registers the interface as a Spring repository bean so it can be injected where state rows are
 * read or saved.
 */
@Repository
interface WorkflowStateRepository : CoroutineCrudRepository<WorkflowStateEntity, Long> {

    /**
     * Pending here covers 'f', 'w' and 'p', whereas findParallelPendingTasks narrows to one parent
     * and drops 'f'; findWorkflowStatesByTaskName keeps only the newest row, so a task name
     * recorded twice resolves to its latest entry.
     */
    @Query("select * from state where workflow_id = :workflowId and status in ('f', 'w', 'p') order by created_at")
    suspend fun findPendingTasks(workflowId: Long): List<WorkflowStateEntity>?

    @Query("select * from state where workflow_id = :workflowId and parent_id = :parentId and status in ('p', 'w') order by created_at")
    suspend fun findParallelPendingTasks(workflowId: Long, parentId: Long): List<WorkflowStateEntity>?

    @Query("select * from state where workflow_id = :workflowId and type <> 'Condition' order by created_at")
    suspend fun findWorkflowStatesByWorkflowId(workflowId: Long): List<WorkflowStateEntity>?

    @Query("select * from state where workflow_id = :workflowId order by created_at")
    suspend fun findWorkflowAllStatesByWorkflowId(workflowId: Long): List<WorkflowStateEntity>?

    @Query("select * from state where workflow_id = :workflowId and name = :taskName order by created_at desc limit 1")
    suspend fun findWorkflowStatesByTaskName(workflowId: Long, taskName: String): WorkflowStateEntity?

    @Query("SELECT * from state WHERE workflow_id in :ids order by id ")
    suspend fun findWorkflowByIds(ids: Collection<Long>): List<WorkflowStateEntity>?

    @Query("select * from state where workflow_id = :workflowId and parent_id = :parentId order by created_at")
    suspend fun findWorkflowStateByParentId(workflowId: Long, parentId: Long): List<WorkflowStateEntity>?

    @Query("select * from state where workflow_id = :workflowId and parent_id = :parentId and status = :status")
    suspend fun findWaitWorkflowStateEntity(workflowId: Long, parentId: Long, status: String): WorkflowStateEntity?
}
