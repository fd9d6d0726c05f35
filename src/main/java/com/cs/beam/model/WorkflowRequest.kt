/*
 * Bundles a workflow run's entity, graph, variables and scope; startAt defaults to the given
 * graph's own start.
 */
package com.cs.beam.model

import com.cs.beam.core.domain.WorkflowGraph
import com.cs.beam.core.states.WorkflowState
import com.cs.beam.db.common.WorkflowEntity
import java.util.concurrent.ConcurrentHashMap

data class WorkflowRequest(
    val workflowEntity: WorkflowEntity,
    val workflowGraph: WorkflowGraph,
    val variables: ConcurrentHashMap<String, Any> = ConcurrentHashMap(5),
    val scope: WorkflowScope = WorkflowScope.REQUEST,
    val parentState: WorkflowState? = null,
    val startAt: String = workflowGraph.startAt
)
