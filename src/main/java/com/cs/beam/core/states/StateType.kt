/*
 * The kinds of workflow state, one fixed in each WorkflowState class.
 */
package com.cs.beam.core.states

enum class StateType {
    Task,
    Condition,
    Wait,
    Success,
    Parallel
}
