package com.cs.beam.core.domain

/**
 * EXPRESS runs sync workflows with an ExpressWorkflowContext; STANDARD runs async ones with a
 * StandardWorkflowContext.
 */
enum class Engine {
    EXPRESS,
    STANDARD
}
