/*
 * Holds a workflow's result, id, status and message; errorDetails defaults empty.
 */
package com.cs.beam.model

data class WorkflowResponse(
    val resultVariable: Any?,
    val workflowId: String,
    val status: String,
    val response: String,
    val errorDetails: String = ""
)
