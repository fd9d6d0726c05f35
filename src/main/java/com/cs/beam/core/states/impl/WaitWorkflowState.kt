package com.cs.beam.core.states.impl

import com.cs.beam.core.states.StateType
import com.cs.beam.core.states.WorkflowState

/**
 * Stops the run until the workflow is resumed; the run then goes on at next.
 */
data class WaitWorkflowState(
    override val name: String,
    override val next: String = "",
    override val isEnd: Boolean = false
) : WorkflowState {
    override val type = StateType.Wait
}
