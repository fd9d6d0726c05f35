/*
 * Keeps a workflow's named variables in a concurrent map next to its WorkflowEntity and exposes
 * them through suspend accessors. Every read first calls hasVariable, so an absent name raises
 * VariableNotFoundException instead of yielding null. The typed read also checks the runtime class
 * before casting. The map passed in is stored and returned as the same reference, so anyone
 * holding it sees every later change.
 */
package com.cs.beam.context.standard

import com.cs.beam.context.WorkflowContext
import com.cs.beam.core.constants.VariableNotFoundException
import com.cs.beam.db.common.WorkflowEntity
import com.fasterxml.jackson.core.JsonProcessingException
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap

class StandardWorkflowContext(
    override val workflowEntity: WorkflowEntity,
    private val variables: ConcurrentHashMap<String, Any>
) : WorkflowContext {

    /**
     * Used only on the cast-failure path of the typed getVariable.
     */
    private val logger = LoggerFactory.getLogger(StandardWorkflowContext::class.java)

    override suspend fun setVariable(variableName: String, value: Any) {
        variables[variableName] = value
    }

    override suspend fun getVariable(name: String): Any {
        if (hasVariable(name)) {
            // ConcurrentHashMap rejects null values, so a key that hasVariable just reported
            // present maps to a non-null value here.
            return variables[name]!!
        } else {
            // The name is joined straight onto the text, so "total" gives "totalThe given variable
            // does not exist".
            throw VariableNotFoundException("${name}The given variable does not exist")
        }
    }

    override suspend fun <T> getVariable(name: String, type: Class<T>): T {
        if (hasVariable(name)) {
            val value = variables[name]
            return try {
                // A stored Integer requested as String fails isInstance and goes to the else
                // branch, whose IllegalArgumentException matches neither catch below and so
                // propagates without being logged.
                if (type.isInstance(value)) {
                    type.cast(value)
                } else {
                        throw IllegalArgumentException("Variable '$name' cannot be cast to ${type.simpleName}")
                    }
            } catch (e: ClassCastException) {
                logger.error("Failed to cast variable '$name' to type ${type.simpleName}: ${e.message}", e)
                throw IllegalArgumentException("Failed to cast variable '$name' to type ${type.simpleName}: ${e.message}", e)
            } catch (e: JsonProcessingException) {
                logger.error("Failed to deserialize variable '$name': ${e.message}", e)
                throw IllegalArgumentException("Failed to deserialize variable '$name': ${e.message}", e)
            }
        } else {
            throw VariableNotFoundException("${name}The given variable does not exist")
        }
    }


    override suspend fun removeVariable(variableName: String) {
        variables.remove(variableName)
    }

    override suspend fun removeAllVariables() {
        variables.clear()
    }

    override suspend fun getAllVariables(): Map<String, Any> {
        // Callers get the live map, not a snapshot.
        return variables
    }

    override suspend fun hasVariable(variableName: String): Boolean {
        return variables.containsKey(variableName)
    }

    override fun getId(): Long {
        // Throws NullPointerException if the entity has no id yet.
        return workflowEntity.id!!
    }

    /**
     * Unlike getId, a missing id yields the string "null" rather than throwing.
     */
    override fun getProcessId() = workflowEntity.id.toString()

    fun name(): String {
        return workflowEntity.name
    }

    fun type(): String {
        return workflowEntity.workflowType
    }
}
