package com.cs.beam.core.states.impl

import com.cs.beam.core.states.StateType
import com.cs.beam.core.states.WorkflowState

/**
 * Runs the application's WorkflowTask bean named as the state.
 */
data class TaskWorkflowState(
    override val name: String,
    override val next: String = "",
    override val isEnd: Boolean = false
) : WorkflowState {
    override val type = StateType.Task
}
