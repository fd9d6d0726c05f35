package com.cs.beam.core.constants

/**
 * Thrown by JsonUtils when a text cannot be read as, or a value cannot be written to, JSON.
 */
class JsonException(message: String, cause: Throwable) : RuntimeException(message, cause)
