/*
 * Sends one workflow state to the handler that matches its type. The factory creates one
 * TaskFunction, ConditionFunction, WaitFunction and SuccessFunction when it is built, and reuses
 * them for every runState call. Each handler gets the same graph, workflow context and state
 * context, and its StateExecutionResult is returned unchanged.
 */
package com.cs.beam.common.state.functions

import com.cs.beam.context.WorkflowContext
import com.cs.beam.core.constants.WorkflowStateTransitionError
import com.cs.beam.core.domain.WorkflowGraph
import com.cs.beam.core.states.StateType
import com.cs.beam.model.StateContext
import com.cs.beam.model.StateExecutionResult
import org.springframework.context.ApplicationContext

class SequentialFunctionsFactory(applicationContext: ApplicationContext) {

    /**
     * Only the task handler receives the application context, because it resolves task beans by
     * name.
     */
    private val taskFunction = TaskFunction(applicationContext)
    private val conditionFunction = ConditionFunction()
    private val waitFunction = WaitFunction()
    private val successFunction = SuccessFunction()

    suspend fun runState(
        workflowGraph: WorkflowGraph,
        workflowContext: WorkflowContext,
        stateContext: StateContext
    ): StateExecutionResult {
        // Any type other than these four throws WorkflowStateTransitionError, which names the
        // process id and the offending type.
        return when (stateContext.stateInstance.type) {
            StateType.Task ->
                taskFunction.execute(workflowGraph, workflowContext, stateContext)
            StateType.Condition ->
                conditionFunction.execute(workflowGraph, workflowContext, stateContext)
            StateType.Wait ->
                waitFunction.execute(workflowGraph, workflowContext, stateContext)
            StateType.Success ->
                successFunction.execute(workflowGraph, workflowContext, stateContext)
            else ->
                throw WorkflowStateTransitionError("Invalid state type found in ${workflowContext.processId}, ${stateContext.stateInstance.type}")
        }
    }
}
