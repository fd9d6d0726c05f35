package com.cs.beam.core.states.impl

import com.cs.beam.core.states.StateType
import com.cs.beam.core.states.WorkflowState

/**
 * A Condition state: the first of its conditions that holds names the next state.
 */
data class ChoiceWorkflowState(
    override val name: String,
    val conditions: List<Condition> = emptyList(),
    override val next: String = "",
    override val isEnd: Boolean = false
) : WorkflowState {
    override val type = StateType.Condition
}
