/*
 * Transition outcome reduced to a single success flag, with no other data.
 */
package com.cs.beam.model

data class StateTransitionResult(
    val isSuccess: Boolean
)
