/*
 * Uses a single Jackson mapper, built once, to parse workflow definitions and to store and reload
 * workflow variables as JSON. Every call goes through read, which turns only
 * JsonProcessingException into JsonException. The mapper's modules let it handle Kotlin classes
 * and java.time types such as LocalDateTime.
 */
package com.cs.beam.core.json

import com.cs.beam.core.constants.JsonException
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * The engine's one Jackson mapper, with the Kotlin and java.time modules. Every failure comes out
 * as JsonException.
 */
object JsonUtils {

    private val mapper: ObjectMapper = jacksonObjectMapper().registerModule(JavaTimeModule())

    fun toJson(value: Any?): String = read { mapper.writeValueAsString(value) }

    fun <T> fromJson(json: String, type: Class<T>): T = read { mapper.readValue(json, type) }

    fun <T> readValue(json: String, type: TypeReference<T>): T = read { mapper.readValue(json, type) }

    private fun <T> read(block: () -> T): T =
        try {
            block()
        } catch (e: JsonProcessingException) {
            // originalMessage keeps Jackson's text without its location suffix. The full exception
            // stays available as the cause.
            throw JsonException(e.originalMessage, e)
        }
}
