/*
 * An unchecked exception built from a message alone, without a cause.
 */
package com.cs.beam.core.constants

class VariableNotFoundException(message: String) : RuntimeException(message)
