/*
 * Serves as the one place runs are handed to. A QUEUE request only gets a queue row with status
 * "ENQUEUED" and an immediate response carrying the workflow's current status and no variables.
 * Any other request runs through the state machine, with each WorkflowLifeCycleEvent bean notified
 * before and after. On an exception the error hooks fire and the exception is rethrown.
 * ObjectProvider lets the application register any number of listeners, including none.
 */
package com.cs.beam.common.runtime.impl

import com.cs.beam.common.constants.Constants
import com.cs.beam.common.runtime.StateMachine
import com.cs.beam.common.runtime.WorkflowExecutor
import com.cs.beam.common.runtime.WorkflowLifeCycleEvent
import com.cs.beam.db.standard.WorkflowProcessQueueEntity
import com.cs.beam.db.standard.WorkflowProcessQueueRepository
import com.cs.beam.model.WorkflowRequest
import com.cs.beam.model.WorkflowResponse
import com.cs.beam.model.WorkflowScope
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.stereotype.Component
import java.time.LocalDateTime

/**
 * Queues a request of scope QUEUE for the workers; runs any other through the state machine,
 * between the application's lifecycle hooks.
 */
@Component
class WorkflowExecutorService(
    private val stateMachine: StateMachine,
    private val workflowProcessQueueRepository: WorkflowProcessQueueRepository,
    private val workflowLifeCycleEvents: ObjectProvider<WorkflowLifeCycleEvent>,
) : WorkflowExecutor {

    private val logger = LoggerFactory.getLogger(WorkflowExecutorService::class.java)

    override suspend fun executeWorkflow(workflowRequest: WorkflowRequest): WorkflowResponse {
        val workflowEntity = workflowRequest.workflowEntity
        // No hooks fire for a queued request; they fire later when a worker runs the workflow.
        if (workflowRequest.scope == WorkflowScope.QUEUE) {
            return try {
                workflowProcessQueueRepository.save(
                    WorkflowProcessQueueEntity(
                        workflowId = workflowEntity.id!!,
                        name = workflowEntity.name,
                        status = "ENQUEUED",
                        createdAt = LocalDateTime.now()
                    )
                )
                WorkflowResponse(null, workflowEntity.id.toString(), workflowEntity.status, "Workflow queued")
            } catch (ex: Exception) {
                logger.error("Error: Problem while queueing workflow ${workflowEntity.id} with error = $ex")
                WorkflowResponse(null, workflowEntity.id.toString(), workflowEntity.status,
                    Constants.ERR_ASYNC_WORKFLOW_ERROR, ex.toString())
            }
        }
        try {
            // A hook that throws lands in the catch like a failed run. An exception from
            // onBeforeWorkflowExecution stops the run, and one from onAfterWorkflowExecution fires
            // the error hooks even though the state machine finished.
            workflowLifeCycleEvents.forEach { it.onBeforeWorkflowExecution(workflowRequest.variables) }
            val workflowResponse = stateMachine.run(workflowRequest)
            workflowLifeCycleEvents.forEach { it.onAfterWorkflowExecution(workflowResponse) }
            return workflowResponse
        } catch (ex: Exception) {
            logger.error("Error: Problem while executing workflow ${workflowEntity.id} with error = $ex")
            workflowLifeCycleEvents.forEach { it.onWorkflowError(ex) }
            // Rethrowing lets callers such as the queue worker's runJob log the failure.
            throw ex
        }
    }
}
