/*
 * The comparisons an Expression can make against its matchValue.
 */
package com.cs.beam.core.states

enum class MatchType {
    STRING_EQUALS,
    STRING_NOT_EQUALS,
    ARRAY_CONTAINS
}
