/*
 * isEnd defaults to true, so the run stops after this state unless the JSON sets it false.
 */
package com.cs.beam.core.states.impl

import com.cs.beam.core.states.StateType
import com.cs.beam.core.states.WorkflowState

data class SuccessWorkflowState(
    override val name: String,
    override val next: String = "",
    override val isEnd: Boolean = true
) : WorkflowState {
    override val type = StateType.Success
}
