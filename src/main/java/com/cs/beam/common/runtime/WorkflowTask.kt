/*
 * A unit of work that is executed with the workflow and task contexts. After it runs,
 * onStateTransition reports the transition result for the task.
 */
package com.cs.beam.common.runtime

import com.cs.beam.context.TaskContext
import com.cs.beam.context.WorkflowContext
import com.cs.beam.model.StateTransitionResult

interface WorkflowTask {

    suspend fun execute(workflowContext: WorkflowContext, taskContext: TaskContext)

    suspend fun onStateTransition(
        workflowContext: WorkflowContext,
        taskContext: TaskContext
    ): StateTransitionResult {
        // Unless an implementation overrides it, every call returns a result built with true.
        return StateTransitionResult(true)
    }
}
