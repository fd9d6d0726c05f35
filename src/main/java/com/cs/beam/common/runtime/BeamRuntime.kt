/*
 * Starts an engine from a BeamEngineConfig, and stops it through shutDown.
 */
package com.cs.beam.common.runtime

interface BeamRuntime {

    fun initiate(beamEngineConfig: BeamEngineConfig)

    fun shutDown()
}
