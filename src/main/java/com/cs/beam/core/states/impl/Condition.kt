/*
 * One entry in a Condition state's list; nextState names its target state.
 */
package com.cs.beam.core.states.impl

import com.cs.beam.core.states.ConditionType

data class Condition(
    val conditionType: ConditionType,
    val nextState: String,
    val expressionList: List<Expression> = emptyList()
)
