/*
 * Records a dependency graph that maps each state id to the ids passed with it, and persists that
 * graph per workflow. addState merges into the map, and containsState and getState read it.
 * saveToDatabase writes the whole map as one JSON row tagged with the workflow id.
 * loadFromDatabase replaces the in-memory map with the stored one.
 */
package com.cs.beam.context

import com.cs.beam.core.json.JsonUtils
import com.cs.beam.db.common.DAGLogEntity
import com.cs.beam.db.common.DagLogsRepository
import com.fasterxml.jackson.core.type.TypeReference
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap

class DfsContext(
    private val dagLogsRepository: DagLogsRepository
) {

    /**
     * Each set keeps insertion order. This is a var because loadFromDatabase swaps in a whole new
     * map rather than filling this one.
     */
    private var graph = ConcurrentHashMap<Long, LinkedHashSet<Long>>(5)

    /**
     * Merges rather than replaces: addState(7, {3}) then addState(7, {4, 3}) leaves 7 mapped to
     * [3, 4], since the set drops the repeated 3.
     */
    fun addState(stateId: Long, dependentIds: Set<Long>) {

        if (!graph.containsKey(stateId)) {
            val newSet = LinkedHashSet<Long>()
            newSet.addAll(dependentIds)
            graph[stateId] = newSet
        } else {
            graph[stateId]?.addAll(dependentIds)
        }

    }

    fun containsState(stateId: Long): Boolean {
        return graph.containsKey(stateId)
    }
    fun getState(stateId: Long):  LinkedHashSet<Long>? {
        return graph[stateId]
    }


    suspend fun saveToDatabase(workflowContext: WorkflowContext) {
        // An empty graph writes no row.
        if(graph.isNotEmpty()){
            val dagLogEntity = DAGLogEntity(
                workflowId = workflowContext.id,
                graph = JsonUtils.toJson(graph),
                createdAt = LocalDateTime.now(),
                )
            dagLogsRepository.save(dagLogEntity)
        }
    }

    suspend fun deleteFromDatabase(workflowContext: WorkflowContext) {
        dagLogsRepository.deleteByWorkflowId(workflowContext.id)
    }

    suspend fun loadFromDatabase(workflowContext: WorkflowContext) {
        // Throws if the workflow entity has no id yet.
        val id = workflowContext.workflowEntity.id!!
        val dagLogEntity = dagLogsRepository.findByWorkflowId(id)
        // With no stored row or a null graph, the current map is kept as it is.
        dagLogEntity?.graph?.let {
            // The TypeReference carries the generic types so Jackson builds a ConcurrentHashMap
            // with Long keys and LinkedHashSet values.
            graph = JsonUtils.readValue(it, object : TypeReference<ConcurrentHashMap<Long, LinkedHashSet<Long>>>() {})
        }
    }
}
