/*
 * Three scopes; WorkflowRequest uses REQUEST when none is given.
 */
package com.cs.beam.model

enum class WorkflowScope {
    REQUEST,
    RESUME,
    QUEUE
}
