/*
 * Either starts a named workflow for a resource id, or resumes an existing workflow by its id at a
 * given task and loop instance. Both methods take their variables as a ConcurrentHashMap, which
 * tolerates concurrent updates.
 */
package com.cs.beam.common.runtime

import com.cs.beam.model.WorkflowResponse
import java.util.concurrent.ConcurrentHashMap

interface WorkflowRuntime {

    suspend fun startWorkflowInstance(
        variables: ConcurrentHashMap<String, Any>,
        workflowName: String,
        resourceId: String
    ): WorkflowResponse

    suspend fun resumeWorkflowInstance(
        variables: ConcurrentHashMap<String, Any>,
        taskName: String,
        loopInstance: String,
        workflowId: Long
    ): WorkflowResponse
}
