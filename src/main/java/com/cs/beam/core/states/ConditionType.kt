/*
 * The conditionType values a Condition can carry in workflow JSON.
 */
package com.cs.beam.core.states

enum class ConditionType {
    SIMPLE,
    OR,
    AND
}
