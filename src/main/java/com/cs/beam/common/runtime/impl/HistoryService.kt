/*
 * Reads a workflow's stored records and assembles them into read-only history views: a workflow
 * summary with its task rows, per-task API call logs, and the tasks still pending. Each public
 * method resolves the workflow by numeric id or resource id, then hands the entity to a private
 * builder (populateHistory, getAllHistoryAndLogs or findPendingTask), which queries the state, log
 * and variable repositories. Every duration is the gap between an entity's createdAt and
 * updatedAt, written as milliseconds with an "ms" suffix. Every public method wraps any failure,
 * including a missing workflow, in WorkflowTaskHistoryException, so callers see one exception type
 * with the real cause attached.
 */
package com.cs.beam.common.runtime.impl

import com.cs.beam.common.model.LogHistory
import com.cs.beam.common.model.PendingTaskResult
import com.cs.beam.common.model.TaskHistory
import com.cs.beam.common.model.WorkflowHistoryAndStateLogs
import com.cs.beam.common.model.WorkflowHistoryLog
import com.cs.beam.common.model.WorkflowStateHistory
import com.cs.beam.common.runtime.WorkflowHistory
import com.cs.beam.core.constants.JsonException
import com.cs.beam.core.constants.ResourceNotFoundException
import com.cs.beam.core.json.JsonUtils
import com.cs.beam.db.common.LogsEntity
import com.cs.beam.db.common.LogsRepository
import com.cs.beam.db.common.VariablesEntity
import com.cs.beam.db.common.VariablesRepository
import com.cs.beam.db.common.WorkflowEntity
import com.cs.beam.db.common.WorkflowRepository
import com.cs.beam.db.common.WorkflowStateEntity
import com.cs.beam.db.common.WorkflowStateRepository
import com.cs.beam.expressengine.constants.WorkflowTaskHistoryException
import com.fasterxml.jackson.databind.JsonNode
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component
import java.time.Duration
import java.util.LinkedList

/**
 * Registered as a Spring bean named historyService; all its fields are read-only, and each call
 * works only on what it loads from the four repositories.
 */
@Component("historyService")
class HistoryService(
    private val workflowRepository: WorkflowRepository,
    private val workflowStateRepository: WorkflowStateRepository,
    private val variablesRepository: VariablesRepository,
    private val logsRepository: LogsRepository,
) : WorkflowHistory {

    private val logger = LoggerFactory.getLogger(HistoryService::class.java)

    // Workflow statuses (failed, waiting) for which pending tasks are looked up
    private val pendingValidation = listOf("f", "w")

    /**
     * Looks the workflow up by its external resource id; onlyTasks is passed unchanged to
     * populateHistory, where it picks which state query fills the task list.
     */
    override suspend fun getWorkflowHistoryByResourceId(
        resourceId: String,
        onlyTasks: Boolean
    ): WorkflowHistoryLog {
        logger.info("In getWorkflowHistoryByResourceId")
        try {
            val workflow = workflowRepository.findByResourceId(resourceId)
            if (workflow == null) {
                logger.error("The given resource Id - {} does not exists", resourceId)
                // Thrown inside the try, so it is caught below and reaches the caller as the cause
                // of a WorkflowTaskHistoryException, not as a ResourceNotFoundException.
                throw ResourceNotFoundException("The workflow does not exist")
            }
            val workflowHistory = populateHistory(workflow, onlyTasks)
            logger.info("Return from getWorkflowHistoryByResourceId")
            return workflowHistory
        } catch (ex: Exception) {
            logger.error("Error while getting workflow history by resource Id {} = {}", resourceId, ex.toString())
            // populateHistory already wraps its own failures, so an error raised there arrives
            // here as a WorkflowTaskHistoryException and is wrapped a second time.
            throw WorkflowTaskHistoryException("Problem while fetching workflow history", ex)
        }
    }

    /**
     * Same flow as getWorkflowHistoryByResourceId, except that the workflow is resolved by its
     * primary key.
     */
    override suspend fun getWorkflowHistory(workflowId: Long, onlyTasks: Boolean): WorkflowHistoryLog {
        logger.info("In getWorkflowHistory")
        try {
            val workflowEntity = workflowRepository.findById(workflowId)
            if (workflowEntity == null) {
                logger.error("The given workflow Id - {} does not exists", workflowId)
                throw ResourceNotFoundException("The workflow does not exist")
            }
            val workflowHistory = populateHistory(workflowEntity, onlyTasks)
            logger.info("Return from getWorkflowHistory")
            return workflowHistory
        } catch (ex: Exception) {
            logger.error("Error while getting workflow history for given workflowId: {} = {}", workflowId, ex.toString())
            throw WorkflowTaskHistoryException("Problem while fetching workflow history", ex)
        }
    }

    /**
     * Builds the full per-task log view for the workflow with this resource id; there is no
     * onlyTasks switch, and the state list always comes from findWorkflowStatesByWorkflowId.
     */
    override suspend fun getWorkflowHistoryAndStateLogs(resourceId: String): WorkflowHistoryAndStateLogs {
        logger.info("In getWorkflowHistoryAndStateLogs")
        logger.info("Fetching workflow via resource Id = {}", resourceId)
        try {
            val workflowEntity = workflowRepository.findByResourceId(resourceId)
            if (workflowEntity == null) {
                logger.error("The given resource Id - {} does not exists", resourceId)
                throw ResourceNotFoundException("The workflow does not exist")
            }
            val historyAndStateLogs = getAllHistoryAndLogs(workflowEntity)
            logger.info("Return from getWorkflowHistoryAndStateLogs")
            return historyAndStateLogs
        } catch (ex: Exception) {
            logger.error("Error while getting workflow history and logs for {} = {}", resourceId, ex.toString())
            throw WorkflowTaskHistoryException("Problem while fetching workflow history", ex)
        }
    }

    /**
     * Same as the resource-id overload above, except that the workflow is resolved by its primary
     * key.
     */
    override suspend fun getWorkflowHistoryAndStateLogs(workflowId: Long): WorkflowHistoryAndStateLogs {
        logger.info("In getWorkflowHistoryAndStateLogs")
        logger.info("Fetching workflow via workflow Id = {}", workflowId)
        try {
            val workflowEntity = workflowRepository.findById(workflowId)
            if (workflowEntity == null) {
                logger.error("The given workflowId - {} does not exists", workflowId)
                throw ResourceNotFoundException("The workflow does not exist")
            }
            val historyAndStateLogs = getAllHistoryAndLogs(workflowEntity)
            logger.info("Return from getWorkflowHistoryAndStateLogs")
            return historyAndStateLogs
        } catch (ex: Exception) {
            logger.error("Error while getting workflow history for {} = {}", workflowId, ex.toString())
            throw WorkflowTaskHistoryException("Problem while fetching workflow history", ex)
        }
    }

    /**
     * Returns one task's logs; the task is fetched by taskId alone, and workflowId is used for the
     * existence check and to scope the log queries by task name.
     */
    override suspend fun getTaskHistory(
        workflowId: Long,
        taskId: Long
    ): WorkflowStateHistory {
        try {
            val workflowEntity = workflowRepository.findById(workflowId)
            if (workflowEntity == null) {
                logger.error("The given workflowId - {} does not exists", workflowId)
                throw ResourceNotFoundException("The workflow does not exist")
            }
            val workflowState = workflowStateRepository.findById(taskId)
            if (workflowState == null) {
                logger.error("The given taskId - {} does not exists", taskId)
                throw ResourceNotFoundException("The given taskId does not exist")
            }
            // The capacity of 5 only sizes the initial array; the list grows as logs are added.
            val logHistoryList = ArrayList<LogHistory>(5)
            // For a Parallel task, no logs are queried under its own name; its entries are the
            // children's logs, found through the parent id and appended child by child in the
            // order the repository returns them.
            if ("Parallel" == workflowState.taskType) {
                val children: List<WorkflowStateEntity> =
                    workflowStateRepository.findWorkflowStateByParentId(workflowId, workflowState.id!!).orEmpty()
                for (child in children) {
                    val logs: List<LogsEntity> =
                        logsRepository.getLogsByTaskName(workflowId, child.name).orEmpty()
                    for (log in logs) {
                        logHistoryList.add(createLogHistory(log))
                    }
                }
            } else {
                val logs: List<LogsEntity> =
                    logsRepository.getLogsByTaskName(workflowId, workflowState.name).orEmpty()
                for (log in logs) {
                    logHistoryList.add(createLogHistory(log))
                }
            }
            // The log count is the number of entries collected above, so two children with 3 and 1
            // logs give 4; createdAt 10:00:00.000 and updatedAt 10:00:01.250 give "1250ms".
            return WorkflowStateHistory(
                workflowState.name, workflowState.taskType,
                workflowState.status,
                Duration.between(workflowState.createdAt, workflowState.updatedAt).toMillis()
                    .toString() + "ms",
                logHistoryList.size.toLong(),
                logHistoryList
            )
        } catch (ex: Exception) {
            logger.error("Error while getting workflow task history for {} = {} = {}", workflowId, taskId, ex.toString())
            throw WorkflowTaskHistoryException("Problem while fetching workflow task history", ex)
        }
    }

    /**
     * Resolves the workflow by id and delegates to findPendingTask, which has no try of its own,
     * so any exception thrown there is wrapped here.
     */
    override suspend fun getPendingTask(workflowId: Long): PendingTaskResult {
        try {
            val workflowEntity = workflowRepository.findById(workflowId)
            if (workflowEntity == null) {
                logger.error("The given workflowId - {} does not exists", workflowId)
                throw ResourceNotFoundException("The workflow does not exist")
            }
            return findPendingTask(workflowEntity)
        } catch (ex: Exception) {
            logger.error("Error while getting the pending tasks for {} = {}", workflowId, ex.toString())
            throw WorkflowTaskHistoryException("Problem while fetching pending tasks", ex)
        }
    }

    /**
     * Same as getPendingTask, but the workflow is resolved by resource id and a missing one is
     * reported as a missing resource.
     */
    override suspend fun getPendingTaskByResourceId(resourceId: String): PendingTaskResult {
        try {
            val workflowEntity = workflowRepository.findByResourceId(resourceId)
            if (workflowEntity == null) {
                logger.error("The given resourceId - {} does not exists", resourceId)
                throw ResourceNotFoundException("The resource does not exist")
            }
            return findPendingTask(workflowEntity)
        } catch (ex: Exception) {
            logger.error("Error while getting the pending tasks for {} = {}", resourceId, ex.toString())
            throw WorkflowTaskHistoryException("Problem while fetching pending tasks", ex)
        }
    }


    /**
     * The report passes three gates in order: the workflow status must be "f" or "w", the
     * pending-state query must return rows, and a variables record must exist. Only then is each
     * row classified by its own status.
     */
    private suspend fun findPendingTask(workflowEntity: WorkflowEntity): PendingTaskResult {
        val result = ArrayList<TaskHistory>(5)
        if (!pendingValidation.contains(workflowEntity.status)) {
            logger.info("Workflow status is not failed hence no pending tasks")
            // A workflow outside pendingValidation gets an empty task list rather than an error.
            return PendingTaskResult(workflowEntity.id!!, workflowEntity.name, emptyList())
        }
        val pendingTasks = workflowStateRepository.findPendingTasks(workflowEntity.id!!).orEmpty()
        // No pending rows is also answered with an empty list, although it is logged at error
        // level.
        if (pendingTasks.isEmpty()) {
            logger.error("Workflow state not found for " + workflowEntity.id)
            return PendingTaskResult(workflowEntity.id!!, workflowEntity.name, emptyList())
        }
        // Variables are fetched before the loop, so a missing record aborts the whole report even
        // when no pending row is a failed Condition, which is the only case that reads them.
        val variables = variablesRepository.findByWorkflowId(workflowEntity.id!!)
        if (variables == null) {
            logger.error("Variables not found for " + workflowEntity.id)
            throw WorkflowTaskHistoryException("Variables does not exist for the workflow")
        }
        for (pendingTask in pendingTasks) {
            // Rows with any status other than "f", "w" or "p" match no branch and are skipped, so
            // the result can be shorter than pendingTasks.
            when (pendingTask.status) {
                "f" -> {
                    extractFailedState(result, pendingTask, variables)
                }

                "w" -> {
                    extractWaitState(result, pendingTask)
                }

                "p" -> {
                    extractInProgressState(result, pendingTask)
                }
            }
        }
        return PendingTaskResult(workflowEntity.id!!, workflowEntity.name, result)
    }

    /**
     * A failed Condition task is reported as the task named in variablesEntity.lastTaskName,
     * looked up by name within the same workflow, with that task's id, type and duration. Any
     * other failed task reports itself. Both branches set the status to "f".
     */
    private suspend fun extractFailedState(
        result: MutableList<TaskHistory>,
        pendingTask: WorkflowStateEntity,
        variablesEntity: VariablesEntity
    ) {
        if (pendingTask.taskType == "Condition") {
            val workflowState = workflowStateRepository
                .findWorkflowStatesByTaskName(pendingTask.workflowId, variablesEntity.lastTaskName)
            // If no state matches lastTaskName, the !! throws, and the exception propagates out of
            // findPendingTask to the public caller's wrapper.
            result.add(
                TaskHistory(
                    workflowState!!.id,
                    variablesEntity.lastTaskName,
                    workflowState.taskType,
                    "f",
                    Duration.between(workflowState.createdAt, workflowState.updatedAt).toMillis()
                        .toString() + "ms"
                )
            )
        } else {
            result.add(
                TaskHistory(
                    pendingTask.id, pendingTask.name, pendingTask.taskType,
                    "f",
                    Duration.between(pendingTask.createdAt, pendingTask.updatedAt).toMillis()
                        .toString() + "ms"
                )
            )
        }
    }

    private suspend fun extractWaitState(
        result: MutableList<TaskHistory>,
        pendingTask: WorkflowStateEntity
    ) {
        // For a waiting Parallel task, every pending task under the same parent is reported with
        // status "w". A top-level Parallel task has no parent and adds none itself.
        if (pendingTask.taskType == "Parallel") {
            val workflowId = pendingTask.workflowId
            // Without a parent id the query is never run and orEmpty gives an empty list;
            // otherwise each sibling row returned is added with its own id, name, type and
            // duration.
            val parallelWaitTaskList =
                pendingTask.parentId?.let { workflowStateRepository.findParallelPendingTasks(workflowId, it) }.orEmpty()
            for (waitTask in parallelWaitTaskList) {
                result.add(
                    TaskHistory(
                        waitTask.id,
                        waitTask.name,
                        waitTask.taskType, "w",
                        Duration.between(waitTask.createdAt, waitTask.updatedAt).toMillis()
                            .toString() + "ms"
                    )
                )
            }
        } else {
            result.add(
                TaskHistory(
                    pendingTask.id, pendingTask.name, pendingTask.taskType,
                    "w",
                    Duration.between(pendingTask.createdAt, pendingTask.updatedAt).toMillis()
                        .toString() + "ms"
                )
            )
        }
    }

    /**
     * This is not a suspend function because it only builds a row from the entity already loaded;
     * the status is fixed to "p".
     */
    private fun extractInProgressState(
        result: MutableList<TaskHistory>,
        pendingTask: WorkflowStateEntity,
    ) {
        result.add(
            TaskHistory(
                pendingTask.id, pendingTask.name, pendingTask.taskType,
                "p",
                Duration.between(pendingTask.createdAt, pendingTask.updatedAt).toMillis()
                    .toString() + "ms"
            )
        )
    }

    /**
     * Builds the summary view: task rows copy each state's own status, and totalAPICalls comes
     * from getLogCountByWorkflowId, independent of which states onlyTasks selects.
     */
    private suspend fun populateHistory(
        workflowEntity: WorkflowEntity,
        onlyTasks: Boolean
    ): WorkflowHistoryLog {
        logger.info("In populateHistory")
        try {
            // A null count from the repository is treated as zero.
            val totalAPICalls = logsRepository.getLogCountByWorkflowId(workflowEntity.id!!) ?: 0L
            // onlyTasks true uses findWorkflowStatesByWorkflowId, the same query as
            // getAllHistoryAndLogs; false uses findWorkflowAllStatesByWorkflowId.
            val flowTasks = if (onlyTasks) {
                workflowStateRepository.findWorkflowStatesByWorkflowId(workflowEntity.id!!).orEmpty()
            } else {
                workflowStateRepository.findWorkflowAllStatesByWorkflowId(workflowEntity.id!!).orEmpty()
            }
            val taskList = ArrayList<TaskHistory>(5)
            // An empty state list is only logged; the summary is still returned, with no task
            // rows.
            if (flowTasks.isEmpty()) {
                logger.error("No task exist for " + workflowEntity.id)
            } else {
                for (flowTask in flowTasks) {
                    taskList.add(
                        TaskHistory(
                            flowTask.id,
                            flowTask.name,
                            flowTask.taskType,
                            flowTask.status,
                            Duration.between(
                                flowTask.createdAt,
                                flowTask.updatedAt
                            ).toMillis().toString() + "ms"
                        )
                    )
                }
            }
            // The workflow duration uses the same format as the task rows, so createdAt and
            // updatedAt 2.5 seconds apart give "2500ms".
            val workflowHistory = WorkflowHistoryLog(
                workflowEntity.id,
                workflowEntity.name,
                workflowEntity.workflowType,
                workflowEntity.status,
                workflowEntity.createdAt,
                Duration.between(
                    workflowEntity.createdAt,
                    workflowEntity.updatedAt
                ).toMillis().toString() + "ms",
                totalAPICalls, taskList
            )
            logger.info("Return from populateHistory")
            return workflowHistory
        } catch (ex: Exception) {
            logger.error("Error while getting workflow history for {} = {}", workflowEntity.id, ex.toString())
            throw WorkflowTaskHistoryException("Problem while fetching workflow history", ex)
        }
    }

    /**
     * Each payload is kept as a parsed JsonNode when parsing succeeds and as the raw string
     * otherwise, so both arguments are inferred as Any and a reader may receive either type.
     */
    private fun createLogHistory(log: LogsEntity) =
        LogHistory(
            log.url,
            log.requestType,
            try {
                // An empty request stays the empty string without reaching the parser; the
                // response has no such check and is always handed to JsonUtils.fromJson.
                if (log.request.isEmpty()) {
                    log.request
                } else {
                    JsonUtils.fromJson(log.request, JsonNode::class.java)
                }
            } catch (e: JsonException) {
                logger.error("Request is not an json format - {} ", log.request)
                log.request
            },
            try {
                JsonUtils.fromJson(log.response, JsonNode::class.java)
            } catch (e: JsonException) {
                logger.error("Response is not an json format - {} ", log.response)
                log.response
            },
            Duration.between(log.createdAt, log.updatedAt)
                .toMillis().toString() + "ms"
        )

    /**
     * Builds the combined view: one WorkflowStateHistory per state, with logs gathered the same
     * way as in getTaskHistory, including the Parallel-child rule. totalAPICalls is the sum of
     * those per-state counts, so states with 2, 0 and 4 logs give 6, rather than the separate
     * count query used by populateHistory.
     */
    private suspend fun getAllHistoryAndLogs(workflowEntity: WorkflowEntity): WorkflowHistoryAndStateLogs {
        try {
            // A workflow without an id fails here with a NullPointerException, which the catch
            // below wraps.
            val workflowId = workflowEntity.id!!
            val workflowStates: List<WorkflowStateEntity> =
                workflowStateRepository.findWorkflowStatesByWorkflowId(workflowId).orEmpty()
            var totalAPICalls: Long = 0
            // States are appended in the order the repository returns them, and that order is kept
            // in the response.
            val stateAndLogs = LinkedList<WorkflowStateHistory>()
            for (workflowState in workflowStates) {
                val logHistoryList = ArrayList<LogHistory>(5)
                if ("Parallel" == workflowState.taskType) {
                    val children =
                        workflowStateRepository.findWorkflowStateByParentId(workflowId, workflowState.id!!).orEmpty()
                    for (child in children) {
                        val logs = logsRepository.getLogsByTaskName(workflowId, child.name).orEmpty()
                        for (log in logs) {
                            logHistoryList.add(createLogHistory(log))
                        }
                    }
                } else {
                    val logs: List<LogsEntity> =
                        logsRepository.getLogsByTaskName(workflowId, workflowState.name).orEmpty()
                    for (log in logs) {
                        logHistoryList.add(createLogHistory(log))
                    }
                }
                // Accumulated after each state's logs are collected, so the total always equals
                // the sum of the per-state logCount values built below.
                totalAPICalls += logHistoryList.size.toLong()
                stateAndLogs.add(
                    WorkflowStateHistory(
                        workflowState.name,
                        workflowState.taskType,
                        workflowState.status,
                        Duration.between(workflowState.createdAt, workflowState.updatedAt).toMillis()
                            .toString() + "ms",
                        logHistoryList.size.toLong(),
                        logHistoryList
                    )
                )
            }
            return WorkflowHistoryAndStateLogs(
                workflowEntity.id,
                workflowEntity.name,
                workflowEntity.workflowType,
                workflowEntity.status,
                workflowEntity.createdAt,
                Duration.between(
                    workflowEntity.createdAt,
                    workflowEntity.updatedAt
                ).toMillis().toString() + "ms",
                totalAPICalls, stateAndLogs
            )
        } catch (ex: Exception) {
            // Failures are wrapped here, and the public caller wraps them again in its own catch.
            logger.error("Error while getting workflow history for {} = {}", workflowEntity.id, ex.toString())
            throw WorkflowTaskHistoryException("Problem while fetching workflow history", ex)
        }
    }
}
