package com.cs.beam

import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration
import org.springframework.data.r2dbc.repository.config.EnableR2dbcRepositories

/**
 * Import this into the application to get the engine's components and repositories. The R2DBC
 * connection is the application's own (spring.r2dbc.*).
 */
@Configuration
@ComponentScan("com.cs.beam")
@EnableR2dbcRepositories("com.cs.beam.db")
class BeamConfiguration
