package com.cs.beam.core.domain

import com.cs.beam.core.states.WorkflowState

/**
 * A workflow definition as read from its JSON; type is "sync" or "async".
 */
data class WorkflowGraph(
    val name: String,
    val type: String,
    val startAt: String,
    val states: List<WorkflowState> = emptyList()
) {
    val workflowStateMap: Map<String, WorkflowState> = states.associateBy { it.name }
}
