/*
 * Runs a service task by looking up the Spring bean named after the state and invoking it. A
 * WorkflowStateEntity with status "p" is built first, with the parent state's DAG attached as JSON
 * when the DFS context holds it, and is shared with the bean through a TaskContext. After the
 * bean's execute runs, onStateTransition decides whether the entity ends as "s" or "f". Exceptions
 * from the lookup, the cast, execute or onStateTransition are caught and become a failed result
 * that carries the throwable.
 */
package com.cs.beam.common.state.functions

import com.cs.beam.common.runtime.WorkflowTask
import com.cs.beam.common.state.StateFunction
import com.cs.beam.context.TaskContext
import com.cs.beam.context.WorkflowContext
import com.cs.beam.core.domain.WorkflowGraph
import com.cs.beam.core.json.JsonUtils
import com.cs.beam.core.states.impl.TaskWorkflowState
import com.cs.beam.db.common.WorkflowStateEntity
import com.cs.beam.model.StateContext
import com.cs.beam.model.StateExecutionResult
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationContext
import java.time.LocalDateTime

/**
 * This is the function that is executed in case of service task events.
 */
class TaskFunction(private val applicationContext: ApplicationContext) : StateFunction {
    private val logger = LoggerFactory.getLogger(TaskFunction::class.java)

    override suspend fun execute(
            workflowGraph: WorkflowGraph,
            workflowContext: WorkflowContext,
            stateContext: StateContext): StateExecutionResult {
        logger.info("In execute")
        // This cast sits outside the try block, so a wrong state class escapes as a
        // ClassCastException instead of becoming a failed result.
        val state = stateContext.stateInstance as TaskWorkflowState
        logger.debug("Status : Running the service task ${state.name} for workflow ${workflowContext.processId}")

        // Serialize the parent state's DAG, if any, for the state entry
        var stateDag = ""
        // Both checks matter: if there is no parent, or the DFS context has no entry for it,
        // dependantStates stays an empty string.
        if (stateContext.currentParentId != null && stateContext.dfsContext.containsState(stateContext.currentParentId)) {
            stateDag = JsonUtils.toJson(stateContext.dfsContext.getState(stateContext.currentParentId))
        }

        val workflowStateEntity = WorkflowStateEntity(
                workflowId = workflowContext.id,
                parentId = stateContext.currentParentId,
                dependantStates = stateDag,
                name = state.name,
                taskType = "Task",
                status = "p",
                createdAt = LocalDateTime.now())

        val taskContext = TaskContext(workflowStateEntity = workflowStateEntity, workflowId = workflowContext.id)

        val stateExecutionResult = try {
            logger.debug("Status: Getting the bean for component ${state.name} for workflow ${workflowContext.processId}")
            // getBean throws if no bean has this name, and the cast throws if the bean is not a
            // WorkflowTask; both cases land in the catch below.
            val bean = applicationContext.getBean(state.name) as WorkflowTask
            logger.debug("Status: Bean found for component ${state.name} for workflow ${workflowContext.processId}")
            taskContext.workflowStateEntity = workflowStateEntity
            logger.debug("Status: Executing the bean ${state.name} for workflow ${workflowContext.processId}")
            bean.execute(workflowContext, taskContext)
            logger.debug("Status: Bean successfully executed ${state.name} for workflow ${workflowContext.processId}")
            // The bean's own verdict sets isSuccess, not merely the lack of an exception. For
            // example, if execute returns normally but onStateTransition reports failure, the
            // result has status "f" and isSuccess false.
            val onStateTransitionResult = bean.onStateTransition(workflowContext, taskContext)
            if (onStateTransitionResult.isSuccess)
                taskContext.workflowStateEntity.status = "s"
            else
                taskContext.workflowStateEntity.status = "f"
            taskContext.workflowStateEntity.updatedAt = LocalDateTime.now()
            logger.debug("Status: Updating the task execution for: ${state.name} with success for workflow ${workflowContext.processId}")

            StateExecutionResult(
                    taskContext = taskContext,
                    nextState = state.next,
                    isSuccess = onStateTransitionResult.isSuccess)

        } catch (e: Exception) {
            // On failure the entity still goes back with status "f" and a fresh updatedAt, and
            // nextState is still set, so the caller must check isSuccess before advancing.
            taskContext.workflowStateEntity.status = "f"
            taskContext.workflowStateEntity.updatedAt = LocalDateTime.now()
            StateExecutionResult(
                    taskContext = taskContext,
                    nextState = state.next,
                    isSuccess = false,
                    throwable = e
            ).apply {
                logger.error("Error: Problem while executing service task for ${workflowContext.processId} with error = $e")
            }
        }
        logger.info("Return from execute")
        return stateExecutionResult
    }
}
