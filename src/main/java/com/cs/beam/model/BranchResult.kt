/*
 * Holds a branch's state entity, status and last task name; isEnd and isWaitState both default to
 * true.
 */
package com.cs.beam.model

import com.cs.beam.db.common.WorkflowStateEntity

data class BranchResult(val branchStateEntity:WorkflowStateEntity,val branchStatus:String,val lastTaskName:String, val isEnd:Boolean = true,val isWaitState:Boolean = true)
