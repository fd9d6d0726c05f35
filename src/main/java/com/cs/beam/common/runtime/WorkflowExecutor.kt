/*
 * A suspending contract to execute one workflow request and return its response, with the same
 * signature as StateMachine.run.
 */
package com.cs.beam.common.runtime

import com.cs.beam.model.WorkflowRequest
import com.cs.beam.model.WorkflowResponse

interface WorkflowExecutor {

    suspend fun executeWorkflow(workflowRequest: WorkflowRequest): WorkflowResponse
}
