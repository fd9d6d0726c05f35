/*
 * Bundles the state instance, DfsContext, engine scope and task name for one state step;
 * currentParentId is optional and null unless given.
 */
package com.cs.beam.model

import com.cs.beam.context.DfsContext
import com.cs.beam.core.states.WorkflowState

data class StateContext(
    val stateInstance: WorkflowState,
    val dfsContext: DfsContext,
    val workflowEngineScope: WorkflowEngineScope,
    val taskToExecute: String,
    val currentParentId: Long? = null
)
