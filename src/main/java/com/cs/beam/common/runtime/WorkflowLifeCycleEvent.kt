/*
 * Suspending hooks around a workflow run: one before it with the input variables, one after it
 * with the response, and one on an exception.
 */
package com.cs.beam.common.runtime

import com.cs.beam.model.WorkflowResponse

interface WorkflowLifeCycleEvent {

    suspend fun onBeforeWorkflowExecution(variables: Map<String, Any>)

    suspend fun onAfterWorkflowExecution(workflowResponse: WorkflowResponse)

    suspend fun onWorkflowError(ex: java.lang.Exception)

}
