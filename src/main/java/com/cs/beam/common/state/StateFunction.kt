package com.cs.beam.common.state

import com.cs.beam.context.WorkflowContext
import com.cs.beam.core.domain.WorkflowGraph
import com.cs.beam.model.StateContext
import com.cs.beam.model.StateExecutionResult

/**
 * The interface State function.
 */
interface StateFunction {
    /**
     * Execute state execution result.
     * @param workflowGraph the workflow graph
     * @param workflowContext the workflow context
     * @param stateContext the state context
     * @return the state execution result
     */
    suspend fun execute(workflowGraph: WorkflowGraph, workflowContext: WorkflowContext, stateContext: StateContext): StateExecutionResult
}
