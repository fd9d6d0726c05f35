/*
 * An unchecked exception built either from a message or from a cause.
 */
package com.cs.beam.core.constants

class WorkflowStateTransitionError : RuntimeException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
