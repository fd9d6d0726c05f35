/*
 * Runs a parallel workflow state by executing its branches one after another and recording each
 * one as a persisted state entity. execute takes the request path when the scope is REQUEST and
 * the resume path otherwise. On the request path, one entity is saved for the parallel state and
 * one for each branch, and each is registered in the DFS context with a set of ancestor ids.
 * executeBranch then walks a branch's states by their next names. It recurses into execute for
 * nested parallel states and hands every other state to the sequential function factory. The
 * resume path uses the dependant state entities to find the innermost branch and continues that
 * branch from the task to execute.
 */
package com.cs.beam.common.state.functions

import com.cs.beam.common.state.MultiStateResumeFunction
import com.cs.beam.common.state.StateFunction
import com.cs.beam.common.state.utils.FSMUtils
import com.cs.beam.context.TaskContext
import com.cs.beam.context.WorkflowContext
import com.cs.beam.core.constants.WorkflowStateTransitionError
import com.cs.beam.core.domain.WorkflowGraph
import com.cs.beam.core.json.JsonUtils
import com.cs.beam.core.states.StateType
import com.cs.beam.core.states.WorkflowState
import com.cs.beam.core.states.impl.Branch
import com.cs.beam.core.states.impl.ParallelWorkflowState
import com.cs.beam.db.common.LogsRepository
import com.cs.beam.db.common.VariablesRepository
import com.cs.beam.db.common.WorkflowStateEntity
import com.cs.beam.db.common.WorkflowStateRepository
import com.cs.beam.model.BranchResult
import com.cs.beam.model.StateContext
import com.cs.beam.model.StateExecutionResult
import com.cs.beam.model.WorkflowScope
import java.time.LocalDateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Inherits updateStateAndLogs and evaluateBranchList from FSMUtils, which is built on the same
 * repositories.
 */
class ParallelFunction(
    private val workflowStateRepository: WorkflowStateRepository,
    variablesRepository: VariablesRepository,
    logsRepository: LogsRepository,
    private val sequentialFunctionFactory: SequentialFunctionsFactory,
) : FSMUtils(workflowStateRepository, variablesRepository, logsRepository), StateFunction, MultiStateResumeFunction {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Nested parallel states come back here from executeBranch with the same scope, so they take
     * the same path as the outer state.
     */
    override suspend fun execute(
        workflowGraph: WorkflowGraph,
        workflowContext: WorkflowContext,
        stateContext: StateContext
    ): StateExecutionResult =
        if (stateContext.workflowEngineScope.scope == WorkflowScope.REQUEST)
            executeRequest(workflowGraph, workflowContext, stateContext)
        else
            executeResume(workflowGraph, workflowContext, stateContext)

    override suspend fun executeResume(
        workflowGraph: WorkflowGraph,
        workflowContext: WorkflowContext,
        stateContext: StateContext,
        dependantStates: List<WorkflowStateEntity>?
    ): StateExecutionResult {
        // At least one entity is required, because lastBranchStateEntity is dereferenced with !!
        // after the loop.
        if (dependantStates.isNullOrEmpty())
            throw IllegalArgumentException("Dependant states cannot be null or empty")

        var parallelTask = stateContext.stateInstance as ParallelWorkflowState
        var lastBranch: Branch? = null
        var lastBranchStateEntity: WorkflowStateEntity? = null
        // Descend through nested parallel states until the branch holding a non-parallel dependant state is found
        for (dependantState in dependantStates) {
            // For example, with dependants [P2, T], where P2 is a parallel state in an outer
            // branch, the first pass switches parallelTask to P2 and the second finds T in a
            // branch of P2 and stops. A name found in no branch leaves lastBranch null and ends
            // the loop.
            lastBranch = parallelTask.branches.firstOrNull {
                it.workflowStateMap.containsKey(dependantState.name)
            }
            lastBranchStateEntity = dependantState
            val currentState = lastBranch?.workflowStateMap?.get(dependantState.name)
            if (currentState?.type == StateType.Parallel) {
                parallelTask = currentState as ParallelWorkflowState
            } else {
                break
            }
        }
        val branchResult = lastBranch?.let {
            // If taskToExecute is not in the found branch, the lookup yields null and
            // executeBranch restarts the branch from its startAt.
            val workflowState = it.workflowStateMap[stateContext.taskToExecute]
            // The parent of the last dependant entity is loaded as the branch entity, and each !!
            // throws if that id or row is missing.
            val branchStateEntity = workflowStateRepository.findById(lastBranchStateEntity!!.parentId!!)!!
            executeBranch(workflowGraph, workflowContext, stateContext, it, branchStateEntity, workflowState)
        }
        // The returned context wraps the last dependant entity instead of a new parallel entity.
        val taskContext = TaskContext(lastBranchStateEntity!!, workflowContext.id)

        // next comes from the innermost parallel state reached; a failed or waiting resumed branch
        // makes this result failed or waiting.
        return StateExecutionResult(taskContext, parallelTask.next, branchResult?.branchStatus != "f",
            isWaitState = branchResult?.branchStatus == "w")
    }

    private suspend fun executeRequest(
        workflowGraph: WorkflowGraph,
        workflowContext: WorkflowContext,
        stateContext: StateContext
    ): StateExecutionResult {

        val parallelTask = stateContext.stateInstance as ParallelWorkflowState
        logger.info("Status : Running the service task ${parallelTask.name} for workflow ${workflowContext.processId}")
        // A top-level parallel state has no parent and gets an empty graph, so its parentId and
        // dependantStates stay null.
        val parentGraph: MutableSet<Long> = if (stateContext.currentParentId != null)
            stateContext.dfsContext.getState(stateContext.currentParentId)!!
        else mutableSetOf()

        val workflowStateEntity = WorkflowStateEntity(
            workflowId = workflowContext.id,
            parentId = if (parentGraph.isNotEmpty()) stateContext.currentParentId else null,
            dependantStates = if (parentGraph.isNotEmpty()) JsonUtils.toJson(parentGraph) else null,
            name = parallelTask.name,
            taskType = StateType.Parallel.name,
            status = "p",
            createdAt = LocalDateTime.now()
        ).run {
            // save returns the stored entity, whose id is read with !! just below.
            workflowStateRepository.save(this)
        }

        // This entity is registered under the same ancestor set as its parent.
        stateContext.dfsContext.addState(workflowStateEntity.id!!, parentGraph)
        val taskContext = TaskContext(workflowStateEntity, workflowContext.id)
        val branchStatus = mutableListOf<BranchResult>()
        try {
            parallelTask.branches.forEach { branch ->
                val currentBranchStateEntity = WorkflowStateEntity(
                    workflowId = workflowContext.id,
                    parentId = workflowStateEntity.id!!,
                    name = branch.name,
                    taskType = StateType.Parallel.name,
                    status = "p",
                    createdAt = LocalDateTime.now()
                ).apply {
                    // The branch is saved first to obtain an id for the graph, then saved again
                    // after dependantStates is filled in.
                    workflowStateRepository.save(this)
                }

                // Top-level example: parallel 10 with branch 11 gives the new set {10, 11}. When
                // the parallel state already has a non-empty set, such as {10, 11} for a nested
                // one, branch 21 is added to that set in place, giving {10, 11, 21}. A missing
                // entry gives an empty set.
                val newParentGraph = stateContext.dfsContext.getState(currentBranchStateEntity.parentId!!)?.let {
                    if (it.isEmpty()) setOf(currentBranchStateEntity.parentId!!, currentBranchStateEntity.id!!)
                    else {
                        it.add(currentBranchStateEntity.id!!)
                        return@let it
                    }
                } ?: emptySet()

                stateContext.dfsContext.addState(currentBranchStateEntity.id!!, newParentGraph)
                currentBranchStateEntity.dependantStates = JsonUtils.toJson(newParentGraph)
                val branchStateEntity = workflowStateRepository.save(currentBranchStateEntity)
                logger.info("Status: Executing the parallel task ${branch.name} for workflow ${workflowContext.processId}")
                // Branches run in sequence, and their results are collected in branch order.
                val isBranchSuccess = executeBranch(workflowGraph, workflowContext, stateContext, branch, branchStateEntity)
                branchStatus.add(isBranchSuccess)
                logger.info("Status: Task executed successfully ${branch.name} for workflow ${workflowContext.processId}")
            }
            logger.info("Status: Parallel state branches results for ${workflowContext.processId} = $branchStatus")
            // The collected branch results decide the parallel state's result through
            // evaluateBranchList.
            return evaluateBranchList(branchStatus, workflowStateEntity, taskContext, parallelTask, stateContext.dfsContext)
        } catch (exception: Exception) {
            logger.error("Error: Problem while executing parallel task for ${workflowContext.processId} with error = $exception")
            // Any exception, including WorkflowStateTransitionError from executeBranch, marks the
            // parallel entity "f". It is updated in memory only here, and the failure result still
            // carries next.
            taskContext.workflowStateEntity.status = "f"
            taskContext.workflowStateEntity.updatedAt = LocalDateTime.now()
            return StateExecutionResult(taskContext, parallelTask.next, false, throwable = exception)

        }
    }

    private suspend fun executeBranch(
        workflowGraph: WorkflowGraph,
        workflowContext: WorkflowContext,
        stateContext: StateContext,
        branch: Branch,
        currentBranchStateEntity: WorkflowStateEntity,
        stateToExecute: WorkflowState? = null
    ): BranchResult {

        // A resumed state is used if one is given, otherwise the branch's startAt state. If
        // neither exists, the loop never runs and the default "f" result is returned.
        var currentState = stateToExecute ?: branch.workflowStateMap[branch.startAt]
        var branchResult = BranchResult(currentBranchStateEntity, "f", "")
        try {
            while (currentState != null) {
                // The branch entity id becomes the parent id, so states run here are recorded
                // under this branch.
                val stateCtx = StateContext(
                    currentState,
                    stateContext.dfsContext,
                    stateContext.workflowEngineScope,
                    currentState.name,
                    currentBranchStateEntity.id
                )

                val result = if (currentState.type == StateType.Parallel) {
                    execute(workflowGraph, workflowContext, stateCtx)
                } else {
                    sequentialFunctionFactory.runState(workflowGraph, workflowContext, stateCtx)
                }

                val nextState = result.nextState
                // On failure, the state's entity is set to "f" and persisted before returning, so
                // the rest of the branch is skipped. The result keeps the failing state's name and
                // wait flag.
                if (!result.isSuccess) {
                    val resultBranchStatus = BranchResult(currentBranchStateEntity, "f", currentState.name, currentState.isEnd, result.isWaitState)
                    logger.error("Status: Error while executing the parallel state branch for ${workflowContext.processId} and task ${result.taskContext.workflowStateEntity.name} with error ${result.throwable}")
                    result.taskContext.workflowStateEntity.status = "f"
                    updateStateAndLogs(result)
                    return resultBranchStatus
                }
                updateStateAndLogs(result)
                // A wait state is persisted, then the branch stops with "w". executeResume later
                // continues it from the task to execute.
                if (result.isWaitState)
                    return BranchResult(currentBranchStateEntity, "w", currentState.name, currentState.isEnd, true)

                // An end state finishes the branch with "s". Otherwise the next name is looked up
                // only in this branch's map, and a name not found there ends the loop with the
                // last "s" result.
                if (currentState.isEnd) {
                    branchResult = BranchResult(currentBranchStateEntity, "s", currentState.name, currentState.isEnd, false)
                    currentState = null
                } else {
                    // If there is a next state to execute
                    branchResult = BranchResult(currentBranchStateEntity, "s", currentState.name, currentState.isEnd, false)
                    currentState = branch.workflowStateMap[nextState]
                }
            }
            return branchResult
        } catch (e: Exception) {
            // The exception is wrapped so that callers see a WorkflowStateTransitionError. When
            // called from executeRequest, it is caught there and turned into a failed result.
            logger.error("Error: Problem while executing parallel state task ${currentState?.name} for workflow ${workflowContext.processId} with error = ${e}")
            throw WorkflowStateTransitionError(e)
        }
    }
}
