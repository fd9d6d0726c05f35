package com.cs.beam.common.state

import com.cs.beam.context.WorkflowContext
import com.cs.beam.core.domain.WorkflowGraph
import com.cs.beam.db.common.WorkflowStateEntity
import com.cs.beam.model.StateContext
import com.cs.beam.model.StateExecutionResult

/**
 * The interface Multi state resume function.
 */
interface MultiStateResumeFunction {
    /**
     * Execute resume state execution result.
     * @param workflowGraph the workflow graph
     * @param workflowContext the workflow context
     * @param stateContext the state context
     * @param dependantStates the dependant states
     * @return the state execution result
     */
    suspend fun executeResume(workflowGraph: WorkflowGraph, workflowContext: WorkflowContext, stateContext: StateContext, dependantStates: List<WorkflowStateEntity>? = null): StateExecutionResult
}
