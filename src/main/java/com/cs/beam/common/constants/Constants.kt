/*
 * Keeps the error message texts for workflow, resource and task lookups and failures as
 * compile-time string constants.
 */
package com.cs.beam.common.constants

/**
 * Because each value is const, it is inlined at its use sites at compile time.
 */
object Constants {
    const val ERR_INVALID_WORKFLOW_TYPE = "Invalid workflow type is given, expecting either sync/async"
    const val ERR_ASYNC_WORKFLOW_ERROR = "Unable to start the async workflow"
    const val ERR_RESUME_WORKFLOW_ERROR = "Only async workflow can be resumed"
    const val ERR_WORKFLOW_ID_NOT_FOUND = "The workflow does not exist"
    const val ERR_RESOURCE_ID_NOT_FOUND = "The resource does not exist"
    const val ERR_TASK_ID_NOT_FOUND = "The given taskId does not exist"
    const val ERR_PENDING_WORKFLOW_ERROR = "Workflow state does not exists, cannot extract pending tasks"
}
