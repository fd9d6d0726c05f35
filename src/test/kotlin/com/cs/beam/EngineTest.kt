/*
 * Tests engine start-up: one case drops the test schema and checks that initiate migrates it back
 * to the expected tables, and the other checks that initiate rejects a definition that is not
 * JSON. Each case first shuts down the runtime the base class started, so initiate runs on a
 * stopped engine.
 */
package com.cs.beam

import com.cs.beam.core.constants.JsonException
import kotlinx.coroutines.reactor.awaitSingle
import kotlinx.coroutines.reactor.awaitSingleOrNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.io.ClassPathResource
import org.springframework.r2dbc.core.DatabaseClient

class EngineTest : EngineTestBase() {
    @Autowired lateinit var databaseClient: DatabaseClient

    @Test
    fun `initiate migrates an empty schema`() = runBlocking {
        beamRuntime.shutDown()
        // Cascade removes the tables along with the schema, so the next initiate has to migrate
        // from nothing.
        databaseClient.sql("drop schema if exists $SCHEMA cascade").then().awaitSingleOrNull()
        beamRuntime.initiate(config())
        val tables = databaseClient.sql("select table_name from information_schema.tables where table_schema = :schema")
            .bind("schema", SCHEMA).map { row -> row.get(0, String::class.java)!! }.all().collectList().awaitSingle()
        // Flyway's own history table is taken out before comparing, leaving only the engine's
        // tables.
        assertEquals(
            setOf("workflow", "state", "variables", "logs", "dag_log", "process_queue"),
            tables.toSet() - "flyway_schema_history"
        )
    }

    @Test
    fun `initiate refuses a definition that is not JSON`() {
        beamRuntime.shutDown()
        assertThrows<JsonException> { beamRuntime.initiate(config(ClassPathResource("invalid/broken.json"))) }
    }
}
