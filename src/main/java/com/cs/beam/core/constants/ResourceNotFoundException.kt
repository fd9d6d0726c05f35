/*
 * Thrown by the runtime when a workflow name or workflow id is unknown.
 */
package com.cs.beam.core.constants

class ResourceNotFoundException(message: String) : RuntimeException(message)
