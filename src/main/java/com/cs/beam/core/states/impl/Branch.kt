package com.cs.beam.core.states.impl

import com.cs.beam.core.states.WorkflowState

/**
 * One branch of a Parallel state, a small graph of its own.
 */
data class Branch(
    val name: String,
    val startAt: String,
    val states: List<WorkflowState> = emptyList()
) {
    val workflowStateMap: Map<String, WorkflowState> = states.associateBy { it.name }
}
