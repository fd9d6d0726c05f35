/*
 * Outcome of running a state: task context, next state name and success flag; isWaitState,
 * errorMessage and throwable default to false, empty and null.
 */
package com.cs.beam.model

import com.cs.beam.context.TaskContext

data class StateExecutionResult(
    val taskContext: TaskContext,
    val nextState: String,
    val isSuccess: Boolean,
    val isWaitState: Boolean = false,
    val errorMessage: String = "",
    val throwable: Throwable? = null
)
