/*
 * Command value with status, update time and variables; isError defaults to false and errorTrace
 * to null.
 */
package com.cs.beam.model

import java.time.LocalDateTime

data class ExecutionCommand(val status:String,val updatedAt: LocalDateTime,val variables:Map<String,Any?>, val isError:Boolean=false,val errorTrace:Throwable?=null)
