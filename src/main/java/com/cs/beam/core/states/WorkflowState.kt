/*
 * Each implementing class fixes its type in the class body rather than reading it from the JSON;
 * the "type" key only chooses the class. next names the following state in the same map, whether
 * of the graph or of a branch. An isEnd state stops the run, and a "type" value outside the five
 * listed makes parsing fail.
 */
package com.cs.beam.core.states

import com.cs.beam.core.states.impl.ChoiceWorkflowState
import com.cs.beam.core.states.impl.ParallelWorkflowState
import com.cs.beam.core.states.impl.SuccessWorkflowState
import com.cs.beam.core.states.impl.TaskWorkflowState
import com.cs.beam.core.states.impl.WaitWorkflowState
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * One state of a workflow definition; the "type" key of its JSON picks the class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(TaskWorkflowState::class, name = "Task"),
    JsonSubTypes.Type(ChoiceWorkflowState::class, name = "Condition"),
    JsonSubTypes.Type(WaitWorkflowState::class, name = "Wait"),
    JsonSubTypes.Type(SuccessWorkflowState::class, name = "Success"),
    JsonSubTypes.Type(ParallelWorkflowState::class, name = "Parallel")
)
interface WorkflowState {
    val name: String
    val type: StateType
    val next: String
    val isEnd: Boolean
}
