/*
 * Pairs an Engine mode with a WorkflowScope so both travel together as one value.
 */
package com.cs.beam.model

import com.cs.beam.core.domain.Engine

data class WorkflowEngineScope(val mode:Engine, val scope:WorkflowScope)
