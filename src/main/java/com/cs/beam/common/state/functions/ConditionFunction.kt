/*
 * Evaluates a choice state's conditions in order against the workflow's variables and returns the
 * next state named by the first condition that matches. execute builds a state record that starts
 * as "p", is set to "f" and becomes "s" only on a match. SIMPLE and OR conditions go through the
 * any-match evaluator and AND conditions through the all-match evaluator. Both evaluators compare
 * each variable's string form with the configured match value. Exceptions thrown during evaluation
 * are caught and returned inside the result.
 */
package com.cs.beam.common.state.functions

import com.cs.beam.common.state.StateFunction
import com.cs.beam.context.TaskContext
import com.cs.beam.context.WorkflowContext
import com.cs.beam.core.domain.WorkflowGraph
import com.cs.beam.core.states.ConditionType
import com.cs.beam.core.states.MatchType
import com.cs.beam.core.states.impl.ChoiceWorkflowState
import com.cs.beam.core.states.impl.Condition
import com.cs.beam.db.common.WorkflowStateEntity
import com.cs.beam.model.StateContext
import com.cs.beam.model.StateExecutionResult
import org.slf4j.LoggerFactory
import java.time.LocalDateTime

/**
 * The type Condition function.
 *
 */
class ConditionFunction : StateFunction {
    private val logger = LoggerFactory.getLogger(ConditionFunction::class.java)

    /**
     *Execute the condition state and return the condition result
     */
    override suspend fun execute(
        workflowGraph: WorkflowGraph,
        workflowContext: WorkflowContext,
        stateContext: StateContext
    ): StateExecutionResult {
        logger.info("In execute")
        // This cast happens before the try block, so a state instance that is not a
        // ChoiceWorkflowState throws out of execute instead of producing a failed result.
        val conditionsState = stateContext.stateInstance as ChoiceWorkflowState
        logger.debug("Status : Running the condition task " + conditionsState.name + " for workflow " + workflowContext.processId)
        val workflowStateEntity =
            WorkflowStateEntity(null, workflowContext.id, stateContext.currentParentId, null, conditionsState.name, "Condition", "p", null, LocalDateTime.now(), null)
        val taskContext = TaskContext(workflowStateEntity, workflowContext.id)
        // If no condition matches, nextState stays empty and isSuccess stays false, and the result
        // reports a failure with no next state.
        var nextState = ""
        var isSuccess = false
        return try {
            logger.debug("Status: Executing condition state " + workflowStateEntity.name + " for workflow " + workflowContext.processId)
            taskContext.workflowStateEntity = workflowStateEntity
            // The status is set to failed before the loop, so it stays "f" unless a condition
            // matches and sets it to "s".
            workflowStateEntity.status = "f"
            // Conditions are checked in list order and the first true one wins. For example, with
            // A false, B true and C true, the result is B's nextState and C is never evaluated.
            for (conditionObj in conditionsState.conditions) {
                val result: Boolean
                when (conditionObj.conditionType) {
                    ConditionType.SIMPLE -> {
                        result = evaluateExpression(workflowContext, conditionObj, workflowContext.id)
                    }
                    ConditionType.OR -> {
                        result = evaluateExpression(workflowContext, conditionObj, workflowContext.id)
                    }
                    ConditionType.AND -> {
                        result = evaluateAndExpression(workflowContext, conditionObj, workflowContext.id)
                    }
                }
                if (result) {
                    nextState = conditionObj.nextState
                    isSuccess = true
                    workflowStateEntity.status = "s"
                    break
                }
            }
            workflowStateEntity.updatedAt = LocalDateTime.now()
            StateExecutionResult(taskContext, nextState, isSuccess, false, "")
        } catch (ex: Exception) {
            workflowStateEntity.status = "f"
            workflowStateEntity.updatedAt = LocalDateTime.now()
            val result = StateExecutionResult(taskContext, nextState, isSuccess, false, "", ex)
            logger.error("Error: Problem while executing condition task for " + workflowContext.processId + " with error = " + ex)
            result
        }
    }

    /**
     * Every expression must match for the result to be true. A variable missing from the context
     * counts as a mismatch and stops the loop. An empty expression list returns true.
     */
    private suspend fun evaluateAndExpression(workflowContext: WorkflowContext, condition: Condition, workflowId: Long): Boolean {
        logger.info("In evaluateAndExpression")
        var stepResult: Boolean
        var isSuccess = true
        for (expression in condition.expressionList) {
            val variableName = expression.variable
            stepResult = if (workflowContext.hasVariable(variableName)) {
                logger.debug("Status: Executing and expression {} for workflow {}", expression, workflowId)
                evaluateExpression(expression.matchType, workflowContext.getVariable(variableName).toString(), expression.matchValue)
            } else {
                false
            }
            logger.info("Status: And Expression result = " + stepResult + " for workflow " + workflowId)
            if (!stepResult) {
                isSuccess = false
                break
            }
        }
        logger.info("Is Success = $isSuccess")
        logger.info("Return from evaluateAndExpression")
        return isSuccess
    }

    /**
     * Returns true at the first expression that matches. Expressions whose variable is absent are
     * skipped, and an empty list returns false.
     */
    private suspend fun evaluateExpression(workflowContext: WorkflowContext, condition: Condition, workflowId: Long): Boolean {
        var result = false
        logger.info("In ExpressionResult")
        for (expression in condition.expressionList) {
            logger.debug("Status: Executing simple expression {} for workflow {}", expression, workflowId)
            val variableName = expression.variable
            if (workflowContext.hasVariable(variableName)) {
                result = evaluateExpression(expression.matchType, workflowContext.getVariable(variableName).toString(), expression.matchValue)
            }
            if (result) {
                break
            }
        }
        logger.debug("Status: Expression simple result = " + result + " for workflow " + workflowId)
        logger.debug("Is Success = $result ")
        logger.info("Return from ExpressionResult")
        return result
    }

    /**
     * The variable arrives as its toString form. For example, ARRAY_CONTAINS with matchValue
     * ["1","2"] and variable 2 matches "2", but a list [1,2] of Ints does not. A matchValue of the
     * wrong type, or null, makes the cast throw.
     */
    private fun evaluateExpression(matchType: MatchType, variableValue: String, matchValue: Any?): Boolean {
        return when (matchType) {
            MatchType.STRING_EQUALS -> {
                matchValue as String == variableValue
            }
            MatchType.STRING_NOT_EQUALS -> {
                matchValue as String != variableValue
            }
            MatchType.ARRAY_CONTAINS -> {
                (matchValue as List<*>).contains(variableValue)
            }
        }
    }
}
