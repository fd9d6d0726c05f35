/*
 * Records that a workflow reached a success state without running any work. It casts the state to
 * SuccessWorkflowState and builds a WorkflowStateEntity of type "Success" with status "p" under
 * the current parent. It then returns that entity in a TaskContext, with isSuccess true and the
 * state's next pointer, leaving any further step to the caller.
 */
package com.cs.beam.common.state.functions

import com.cs.beam.common.state.StateFunction
import com.cs.beam.context.TaskContext
import com.cs.beam.context.WorkflowContext
import com.cs.beam.core.domain.WorkflowGraph
import com.cs.beam.core.states.impl.SuccessWorkflowState
import com.cs.beam.db.common.WorkflowStateEntity
import com.cs.beam.model.StateContext
import com.cs.beam.model.StateExecutionResult
import org.slf4j.LoggerFactory
import java.time.LocalDateTime

/**
 * This is the function that is executed as a final stage in the workflow.
 * This triggers when the state is moved to the final stage which will be of type
 * SuccessWorkflowState.
 *
 */
class SuccessFunction : StateFunction {
    private val logger = LoggerFactory.getLogger(SuccessFunction::class.java)

    override suspend fun execute(
            workflowGraph: WorkflowGraph,
            workflowContext: WorkflowContext,
            stateContext: StateContext): StateExecutionResult {
        logger.info("In execute")
        // Nothing here catches this cast, so a state of another class escapes as a
        // ClassCastException.
        val state = stateContext.stateInstance as SuccessWorkflowState
        logger.debug("Status : Running the success task ${state.name} for workflow ${workflowContext.processId}")

        // Unlike the task and wait handlers, no parent DAG is serialized, so dependantStates is
        // not set here.
        val workflowStateEntity = WorkflowStateEntity(
                workflowId = workflowContext.id,
                parentId = stateContext.currentParentId,
                name = state.name,
                taskType = "Success",
                status = "p",
                createdAt = LocalDateTime.now())

        return StateExecutionResult(
                taskContext =  TaskContext(workflowStateEntity = workflowStateEntity, workflowId = workflowContext.id),
                nextState = state.next,
                isSuccess = true)
    }
}
