/*
 * Bundles the database settings, the workflow resources and the worker limit for starting an
 * engine.
 */
package com.cs.beam.common.runtime

import org.springframework.core.io.Resource

data class BeamEngineConfig(
    val dataSource: DataSource,
    val workflowList: Set<Resource> = HashSet(5),
    val maxWorkers: Int
)
