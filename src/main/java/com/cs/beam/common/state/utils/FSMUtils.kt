/*
 * Persists the outcome of running a workflow state: state rows, their logs and the workflow's
 * variables. evaluateBranchList merges child branch statuses into one parent status, where failure
 * outranks waiting and waiting outranks success. It also saves each branch row along with its
 * dependant states from the DFS context. insertExecutionResult and updateStateAndLogs both save
 * the task's state entity and then its logs, but only the latter clears the logs afterwards.
 * updateVariables keeps one variables row per workflow id, inserting or overwriting it.
 */
package com.cs.beam.common.state.utils

import com.cs.beam.context.DfsContext
import com.cs.beam.context.TaskContext
import com.cs.beam.context.WorkflowContext
import com.cs.beam.core.json.JsonUtils
import com.cs.beam.core.states.WorkflowState
import com.cs.beam.db.common.LogsRepository
import com.cs.beam.db.common.VariablesEntity
import com.cs.beam.db.common.VariablesRepository
import com.cs.beam.db.common.WorkflowEntity
import com.cs.beam.db.common.WorkflowStateEntity
import com.cs.beam.db.common.WorkflowStateRepository
import com.cs.beam.model.BranchResult
import com.cs.beam.model.StateExecutionResult
import java.time.LocalDateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Subclasses share these persistence helpers over the three injected repositories.
 */
abstract class FSMUtils(
    private val workflowStateRepository: WorkflowStateRepository,
    private val variablesRepository: VariablesRepository,
    private val logsRepository: LogsRepository,
) {

    private val logger: Logger = LoggerFactory.getLogger(FSMUtils::class.java)

    suspend fun insertExecutionResult(taskContext: TaskContext) {
        workflowStateRepository.save(taskContext.workflowStateEntity)
        // The state entity is saved even when there are no logs to write.
        if (!taskContext.isLogsExist()) {
            return
        }
        for (log in taskContext.getAllLogs()) {
            logsRepository.save(log)
        }
    }

    suspend fun evaluateBranchList(
        branchResultList: List<BranchResult>,
        workflowStateEntity: WorkflowStateEntity,
        taskContext: TaskContext,
        workflowState: WorkflowState,
        dfsContext: DfsContext
    ): StateExecutionResult {
        //figure out the workflow status basis the child statuses
        var isFailedStateExists = false
        var isWaitStateExists = false

        for (branchResult in branchResultList) {
            // Reloads the branch row by id, so the status is written onto the stored record rather
            // than onto branchStateEntity itself.
            val branchWorkflowStateEntity = workflowStateRepository
                .findById(branchResult.branchStateEntity.id!!)!!

            // Any status other than "f" or "w", including unknown codes, is stored as "s".
            when (branchResult.branchStatus) {
                "f" -> {
                    isFailedStateExists = true
                    branchWorkflowStateEntity.status = "f"
                }

                "w" -> {
                    isWaitStateExists = true
                    branchWorkflowStateEntity.status = "w"
                }

                else -> {
                    branchWorkflowStateEntity.status = "s"
                }
            }

            // Dependant states are only overwritten when the DFS context tracked this branch;
            // otherwise the stored value stays as it was.
            if (dfsContext.containsState(branchWorkflowStateEntity.id!!)) {
                branchWorkflowStateEntity.dependantStates =
                    JsonUtils.toJson(dfsContext.getState(branchWorkflowStateEntity.id!!))
            }

            workflowStateRepository.save(branchWorkflowStateEntity)
        }

        val statusSuccess: Boolean

        // For example, branches [s, w, f] give "f" with success false, and [s, w] give "w" with
        // success true and the wait flag set.
        if (isFailedStateExists) {
            workflowStateEntity.status = "f"
            statusSuccess = false
        } else if (isWaitStateExists) {
            workflowStateEntity.status = "w"
            statusSuccess = true
        } else {
            workflowStateEntity.status = "s"
            statusSuccess = true
        }

        // The next state is always workflowState.next, whatever the outcome, so callers must check
        // the success and wait flags.
        return StateExecutionResult(
            taskContext,
            workflowState.next,
            statusSuccess,
            isWaitStateExists
        )
    }

    suspend fun updateStateAndLogs(stateExecutionResult: StateExecutionResult) {
        logger.info("In updateStateAndLogs")
        workflowStateRepository.save(stateExecutionResult.taskContext.workflowStateEntity)
        if (!stateExecutionResult.taskContext.isLogsExist()) {
            logger.info("Return from updateStateAndLogs")
            return
        }
        for (log in stateExecutionResult.taskContext.getAllLogs()) {
            logsRepository.save(log)
        }
        logger.debug(
            "Status: Logs updated for " + stateExecutionResult.taskContext.processId
        )
        // Clearing after saving stops the same logs from being saved again on a later call with
        // this task context.
        stateExecutionResult.taskContext.clearLogs()
        logger.info("Return from updateStateAndLogs")
    }

    suspend fun updateVariables(
        workflowEntity: WorkflowEntity,
        workflowContext: WorkflowContext,
        lastTask: String
    ) {
        val allVariables = workflowContext.getAllVariables()
        // The whole variable map is serialized, replacing the previous data rather than merging
        // with it.
        val variables: String = JsonUtils.toJson(allVariables)
        var variablesEntity: VariablesEntity? =
            variablesRepository.findByWorkflowId(workflowEntity.id!!)
        // createdAt is set only on insert, and updatedAt only on update.
        if (variablesEntity == null) {
            variablesEntity = VariablesEntity(
                workflowId = workflowEntity.id!!,
                lastTaskName = lastTask,
                data = variables,
                createdAt = LocalDateTime.now()
            )
        } else {
            variablesEntity.lastTaskName = lastTask
            variablesEntity.data = variables
            variablesEntity.updatedAt = LocalDateTime.now()
        }
        variablesRepository.save(variablesEntity)
    }
}
