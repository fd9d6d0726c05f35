/*
 * Holds one log entry, and Jackson leaves out its null fields when writing JSON.
 */
package com.cs.beam.common.model

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class LogHistory(
    val url: String?,
    val type: String,
    val request: Any?,
    val response: Any?,
    val duration: String?,
)
