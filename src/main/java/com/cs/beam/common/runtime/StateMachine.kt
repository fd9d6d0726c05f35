/*
 * A suspending contract that turns one workflow request into a workflow response.
 */
package com.cs.beam.common.runtime

import com.cs.beam.model.WorkflowRequest
import com.cs.beam.model.WorkflowResponse

interface StateMachine {
    suspend fun run(workflowRequest: WorkflowRequest): WorkflowResponse
}
