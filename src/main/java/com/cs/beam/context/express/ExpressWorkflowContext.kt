/*
 * Implements the workflow context on a ConcurrentHashMap supplied by the caller, so variable
 * writes land directly in that map and are visible to anyone else holding it. Ids come from the
 * workflow entity.
 */
package com.cs.beam.context.express

import com.cs.beam.context.WorkflowContext
import com.cs.beam.core.constants.VariableNotFoundException
import com.cs.beam.db.common.WorkflowEntity
import java.util.concurrent.ConcurrentHashMap

class ExpressWorkflowContext(
    override val workflowEntity: WorkflowEntity,
    private val variables: ConcurrentHashMap<String, Any>
) : WorkflowContext {

    override suspend fun setVariable(variableName: String, value: Any) {
        variables[variableName] = value
    }

    override suspend fun getVariable(name: String): Any =
        variables[name] ?: throw VariableNotFoundException("${name}The given variable does not exist")

    override suspend fun <T> getVariable(name: String, type: Class<T>): T {
        val value = variables[name]
            ?: throw VariableNotFoundException("Variable '$name' does not exist.")

        return try {
            // Class.cast passes the type or any subtype. A mismatch is rethrown as
            // IllegalArgumentException with the original cause.
            type.cast(value)
        } catch (e: ClassCastException) {
            throw IllegalArgumentException(
                "Cannot cast variable '$name' to ${type.simpleName}. Incorrect type: ${value::class.simpleName}.",
                e
            )
        }
    }

    override suspend fun removeVariable(variableName: String) {
        // remove on an absent key already has no effect, so this check only skips that call.
        if (variables.containsKey(variableName)) {
            variables.remove(variableName)
        }
    }

    override suspend fun removeAllVariables() {
        if (variables.isNotEmpty()) {
            variables.clear()
        }
    }

    override suspend fun getAllVariables(): ConcurrentHashMap<String, Any> {
        // Returns the backing map itself, so changes made through it alter this context's
        // variables.
        return variables
    }

    override suspend fun hasVariable(variableName: String): Boolean {
        return variables.containsKey(variableName)
    }


    override fun getId(): Long {
        return workflowEntity.id!!
    }

    override fun getProcessId(): String {
        // Unlike getId, this does not assert, so a missing id yields the text "null".
        return workflowEntity.id.toString()
    }

    fun name(): String {
        return workflowEntity.name
    }

    fun type(): String {
        return workflowEntity.workflowType
    }
}
