/*
 * Marks a workflow as paused at a wait state instead of running work. It casts the state to
 * WaitWorkflowState and, when a known parent exists, serializes that parent's DAG from the DFS
 * context. It records a WorkflowStateEntity of type "Wait" and returns it with isWaitState true
 * together with state.next.
 */
package com.cs.beam.common.state.functions

import com.cs.beam.common.state.StateFunction
import com.cs.beam.context.TaskContext
import com.cs.beam.context.WorkflowContext
import com.cs.beam.core.domain.WorkflowGraph
import com.cs.beam.core.json.JsonUtils
import com.cs.beam.core.states.impl.WaitWorkflowState
import com.cs.beam.db.common.WorkflowStateEntity
import com.cs.beam.model.StateContext
import com.cs.beam.model.StateExecutionResult
import org.slf4j.LoggerFactory
import java.time.LocalDateTime

/**
 * This is the function that is executed in case of wait events.
 */
class WaitFunction : StateFunction {

    private val logger = LoggerFactory.getLogger(WaitFunction::class.java)

    override suspend fun execute(
            workflowGraph: WorkflowGraph,
            workflowContext: WorkflowContext,
            stateContext: StateContext): StateExecutionResult {
        logger.info("In execute")
        // A state of another class fails this cast with a ClassCastException that is not caught
        // here.
        val state = stateContext.stateInstance as WaitWorkflowState

        // This stays empty when there is no parent id or the DFS context has no entry for it;
        // otherwise it holds the parent state as JSON.
        var stateDag = ""
        if (stateContext.currentParentId != null && stateContext.dfsContext.containsState(stateContext.currentParentId)) {
            stateDag = JsonUtils.toJson(stateContext.dfsContext.getState(stateContext.currentParentId))
        }

        logger.debug("Status : Running the condition task ${state.name} for workflow ${workflowContext.processId}")
        // This entity starts with status "w" rather than the "p" written by the task and success
        // handlers, and nothing later in this method changes it.
        val workflowStateEntity = WorkflowStateEntity(
                workflowId = workflowContext.id,
                parentId = stateContext.currentParentId,
                dependantStates = stateDag,
                name = state.name,
                taskType = "Wait",
                status = "w",
                createdAt = LocalDateTime.now())

        // Nothing runs here. The result reports success with isWaitState set, leaving it to the
        // caller to resume at state.next.
        return StateExecutionResult(
                taskContext = TaskContext(workflowStateEntity = workflowStateEntity, workflowId = workflowContext.id),
                nextState = state.next,
                isSuccess = true,
                isWaitState = true)

    }
}
