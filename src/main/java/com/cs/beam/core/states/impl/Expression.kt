package com.cs.beam.core.states.impl

import com.cs.beam.core.states.MatchType

/**
 * Compares the workflow variable named by variable with matchValue: a string, or a list for
 * ARRAY_CONTAINS.
 */
data class Expression(
    val variable: String,
    val matchType: MatchType,
    val matchValue: Any?
)
