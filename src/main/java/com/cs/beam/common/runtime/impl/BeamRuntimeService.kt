/*
 * Acts as the engine's entry point. initiate optionally migrates the schema with Flyway and parses
 * each definition into a WorkflowGraph held in a map by name. It also launches maxWorkers
 * coroutines that poll the process queue. A start saves a workflow row with status "p" and, for
 * async definitions, the variables as JSON; the executor then queues async starts or runs sync
 * ones at once. Workers later reload the row and variables, run the workflow and delete the queue
 * row. A resume checks that the named Wait state is waiting, merges new variables over the stored
 * ones and marks the wait "s" before running on.
 */
package com.cs.beam.common.runtime.impl

import com.cs.beam.common.constants.Constants
import com.cs.beam.common.runtime.BeamEngineConfig
import com.cs.beam.common.runtime.BeamRuntime
import com.cs.beam.common.runtime.WorkflowExecutor
import com.cs.beam.common.runtime.WorkflowRuntime
import com.cs.beam.core.constants.ResourceNotFoundException
import com.cs.beam.core.domain.WorkflowGraph
import com.cs.beam.core.json.JsonUtils
import com.cs.beam.db.common.VariablesEntity
import com.cs.beam.db.common.VariablesRepository
import com.cs.beam.db.common.WorkflowEntity
import com.cs.beam.db.common.WorkflowRepository
import com.cs.beam.db.common.WorkflowStateRepository
import com.cs.beam.db.standard.WorkflowProcessQueueEntity
import com.cs.beam.db.standard.WorkflowProcessQueueRepository
import com.cs.beam.model.WorkflowRequest
import com.cs.beam.model.WorkflowResponse
import com.cs.beam.model.WorkflowScope
import com.fasterxml.jackson.core.type.TypeReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.flywaydb.core.Flyway
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap

/**
 * The engine: initiate migrates the schema when asked, reads the workflow definitions and starts
 * the queue workers; workflows are started and resumed here.
 */
@Component
class BeamRuntimeService(
    private val workflowExecutor: WorkflowExecutor,
    private val workflowRepository: WorkflowRepository,
    private val workflowStateRepository: WorkflowStateRepository,
    private val variablesRepository: VariablesRepository,
    private val workflowProcessQueueRepository: WorkflowProcessQueueRepository,
) : BeamRuntime, WorkflowRuntime {

    private val logger = LoggerFactory.getLogger(BeamRuntimeService::class.java)
    /**
     * The map is filled only by initiate and read by start, resume and the worker coroutines on
     * Dispatchers.Default threads. A later definition with the same name replaces an earlier one.
     */
    private val workflowGraphs = ConcurrentHashMap<String, WorkflowGraph>()
    /**
     * This is null before initiate and after shutDown, and holds the scope that owns every worker
     * coroutine.
     */
    private var workers: CoroutineScope? = null

    override fun initiate(beamEngineConfig: BeamEngineConfig) {
        val dataSource = beamEngineConfig.dataSource
        // A blank schema leaves Flyway on the connection's default schema.
        if (dataSource.isMigrationRequired) {
            Flyway.configure()
                .dataSource(dataSource.url, dataSource.userName, dataSource.password)
                .locations("classpath:db/beam/migration")
                .apply { if (dataSource.schema.isNotBlank()) schemas(dataSource.schema) }
                .load()
                .migrate()
        }
        // A definition that fails to parse throws JsonException out of initiate. Because the
        // workers are launched only after this loop, none of them start in that case.
        for (resource in beamEngineConfig.workflowList) {
            val workflowGraph = resource.inputStream.use {
                JsonUtils.fromJson(it.readAllBytes().decodeToString(), WorkflowGraph::class.java)
            }
            workflowGraphs[workflowGraph.name] = workflowGraph
        }
        // SupervisorJob keeps a worker that fails from cancelling the others. maxWorkers 0
        // launches none, and queued workflows then stay at "p".
        workers = CoroutineScope(SupervisorJob() + Dispatchers.Default).apply {
            repeat(beamEngineConfig.maxWorkers) { launch { pollJobs() } }
        }
        logger.info("Beam engine started with ${workflowGraphs.size} workflows and ${beamEngineConfig.maxWorkers} workers")
    }

    /**
     * Cancelling stops each worker at its next suspension point. Calling this a second time does
     * nothing, because workers is already null.
     */
    override fun shutDown() {
        workers?.cancel()
        workers = null
    }

    override suspend fun startWorkflowInstance(
        variables: ConcurrentHashMap<String, Any>,
        workflowName: String,
        resourceId: String
    ): WorkflowResponse {
        // An unknown name throws ResourceNotFoundException before any row is written.
        val workflowGraph = workflowGraph(workflowName)
        // Only "sync" and "async" are accepted. Any other type throws before a row is saved.
        val scope = when (workflowGraph.type) {
            "sync" -> WorkflowScope.REQUEST
            "async" -> WorkflowScope.QUEUE
            else -> throw IllegalArgumentException(Constants.ERR_INVALID_WORKFLOW_TYPE)
        }
        // The row is saved first so that its generated id can key the variables, the queue row and
        // every state row.
        val workflowEntity = workflowRepository.save(
            WorkflowEntity(
                name = workflowName,
                resourceId = resourceId,
                workflowType = workflowGraph.type,
                status = "p",
                createdAt = LocalDateTime.now()
            )
        )
        // Only queued runs persist their variables here, since a worker reloads them through
        // storedVariables. A sync run keeps them in memory.
        if (scope == WorkflowScope.QUEUE) {
            variablesRepository.save(
                VariablesEntity(
                    workflowId = workflowEntity.id!!,
                    lastTaskName = "",
                    data = JsonUtils.toJson(variables),
                    createdAt = LocalDateTime.now()
                )
            )
        }
        return workflowExecutor.executeWorkflow(WorkflowRequest(workflowEntity, workflowGraph, variables, scope))
    }

    /**
     * loopInstance is taken for the interface's sake: no state type loops.
     */
    override suspend fun resumeWorkflowInstance(
        variables: ConcurrentHashMap<String, Any>,
        taskName: String,
        loopInstance: String,
        workflowId: Long
    ): WorkflowResponse {
        // The test checks this exact message for an unknown id such as -1.
        val workflowEntity = workflowRepository.findById(workflowId)
            ?: throw ResourceNotFoundException(Constants.ERR_WORKFLOW_ID_NOT_FOUND)
        if (workflowEntity.workflowType != "async") {
            throw IllegalArgumentException(Constants.ERR_RESUME_WORKFLOW_ERROR)
        }
        val workflowGraph = workflowGraph(workflowEntity.name)
        // The stored row must be a Wait state with status "w". Resuming a Task that already
        // succeeded, or a Wait already resumed, throws IllegalArgumentException.
        val waitingState = workflowStateRepository.findWorkflowStatesByTaskName(workflowId, taskName)
        if (waitingState == null || waitingState.status != "w" || waitingState.taskType != "Wait") {
            throw IllegalArgumentException("The task $taskName is not waiting in workflow $workflowId")
        }
        // Stored variables are loaded first and the new ones overwrite any key they share. Stored
        // {input: x} plus {approval: yes} gives {input: x, approval: yes}.
        val allVariables = storedVariables(workflowId)
        allVariables.putAll(variables)
        // The wait is marked "s" and saved before the run continues.
        waitingState.status = "s"
        waitingState.updatedAt = LocalDateTime.now()
        workflowStateRepository.save(waitingState)
        // A path of size 1 means the wait is a top-level state, and the run simply starts at its
        // next. A longer path means it sits inside a Parallel state. path[0] is then that
        // top-level state, passed as parentState, with taskName as startAt so StateMachineService
        // can find the wait inside its branches.
        val statePath = workflowStateRepository.statePath(waitingState)
        val workflowRequest = if (statePath.size == 1) {
            WorkflowRequest(workflowEntity, workflowGraph, allVariables, WorkflowScope.RESUME,
                startAt = workflowGraph.workflowStateMap[taskName]!!.next)
        } else {
            WorkflowRequest(workflowEntity, workflowGraph, allVariables, WorkflowScope.RESUME,
                workflowGraph.workflowStateMap[statePath[0].name], taskName)
        }
        return workflowExecutor.executeWorkflow(workflowRequest)
    }

    private fun workflowGraph(workflowName: String) =
        workflowGraphs[workflowName] ?: throw ResourceNotFoundException("The workflow $workflowName is not defined")

    /**
     * A workflow with no stored variables row yields an empty map.
     */
    private suspend fun storedVariables(workflowId: Long): ConcurrentHashMap<String, Any> =
        variablesRepository.findByWorkflowId(workflowId)?.let {
            JsonUtils.readValue(it.data, object : TypeReference<ConcurrentHashMap<String, Any>>() {})
        } ?: ConcurrentHashMap()

    /**
     * The loop ends only when the worker scope is cancelled. A failed poll is logged and treated
     * as an empty result, so the worker survives. It waits POLL_INTERVAL_MS only when nothing was
     * found and polls again at once after running a job.
     */
    private suspend fun pollJobs() {
        while (currentCoroutineContext().isActive) {
            val jobs = try {
                workflowProcessQueueRepository.pollJobs(1).orEmpty()
            } catch (ex: Exception) {
                logger.error("Error: Problem while polling the process queue with error = $ex")
                emptyList()
            }
            if (jobs.isEmpty()) delay(POLL_INTERVAL_MS)
            jobs.forEach { runJob(it) }
        }
    }

    /**
     * The request is built without a scope, so WorkflowRequest's default applies. Any exception,
     * including the rethrow from the executor or a missing workflow row, is logged here. The
     * finally block deletes the queue row whether the run succeeded or failed, so a job is not
     * picked up again.
     */
    private suspend fun runJob(job: WorkflowProcessQueueEntity) {
        try {
            val workflowEntity = workflowRepository.findById(job.workflowId)!!
            workflowExecutor.executeWorkflow(
                WorkflowRequest(workflowEntity, workflowGraph(workflowEntity.name), storedVariables(job.workflowId))
            )
        } catch (ex: Exception) {
            logger.error("Error: Problem while running queued workflow ${job.workflowId} with error = $ex")
        } finally {
            workflowProcessQueueRepository.deleteByWorkflowId(job.workflowId)
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 500L
    }
}
