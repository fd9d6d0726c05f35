/*
 * Database connection details, with an optional schema and a migration flag that is off by
 * default.
 */
package com.cs.beam.common.runtime

data class DataSource(
    val url: String,
    val schema: String = "",
    val userName: String,
    val password: String,
    val isMigrationRequired: Boolean = false
)
