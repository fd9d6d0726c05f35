/*
 * Runs through ParallelFunction; on resume, its branches are searched level by level for the
 * waiting state.
 */
package com.cs.beam.core.states.impl

import com.cs.beam.core.states.StateType
import com.cs.beam.core.states.WorkflowState

data class ParallelWorkflowState(
    override val name: String,
    val branches: List<Branch> = emptyList(),
    override val next: String = "",
    override val isEnd: Boolean = false
) : WorkflowState {
    override val type = StateType.Parallel
}
