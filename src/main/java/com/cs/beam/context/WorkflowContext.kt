/*
 * Contract for a workflow-level context: a store of named non-null values behind suspend
 * accessors, plus the workflow entity it belongs to.
 */
package com.cs.beam.context

import com.cs.beam.db.common.WorkflowEntity

interface WorkflowContext : Context {

    suspend fun setVariable(variableName: String, value: Any)
    suspend fun getVariable(name: String): Any
    suspend fun <T> getVariable(name: String, type: Class<T>): T
    suspend fun removeVariable(variableName: String)
    suspend fun removeAllVariables()
    suspend fun getAllVariables(): Map<String, Any>
    suspend fun hasVariable(variableName: String): Boolean
    val workflowEntity: WorkflowEntity

}
