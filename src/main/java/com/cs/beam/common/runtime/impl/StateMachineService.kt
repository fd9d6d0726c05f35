/*
 * Drives a workflow run state by state. The context type is chosen by workflow type. Each state
 * goes to resumeParallel if it is the resumed parent, to ParallelFunction if it is Parallel, or
 * otherwise to the sequential factory. After every state, the state rows, logs and variables are
 * written through FSMUtils. The loop stops on a failed result ("f") or a waiting one ("w");
 * otherwise it follows isEnd or the next state. The dependency graph is saved only while waiting,
 * and the final status goes onto the workflow row and into the response. statePath, also used by
 * BeamRuntimeService, rebuilds a state's nesting from its stored parent ids.
 */
package com.cs.beam.common.runtime.impl

import com.cs.beam.common.runtime.StateMachine
import com.cs.beam.common.state.functions.ParallelFunction
import com.cs.beam.common.state.functions.SequentialFunctionsFactory
import com.cs.beam.common.state.utils.FSMUtils
import com.cs.beam.context.DfsContext
import com.cs.beam.context.WorkflowContext
import com.cs.beam.context.express.ExpressWorkflowContext
import com.cs.beam.context.standard.StandardWorkflowContext
import com.cs.beam.core.domain.Engine
import com.cs.beam.core.domain.WorkflowGraph
import com.cs.beam.core.states.StateType
import com.cs.beam.core.states.WorkflowState
import com.cs.beam.core.states.impl.ParallelWorkflowState
import com.cs.beam.db.common.DagLogsRepository
import com.cs.beam.db.common.LogsRepository
import com.cs.beam.db.common.VariablesRepository
import com.cs.beam.db.common.WorkflowRepository
import com.cs.beam.db.common.WorkflowStateEntity
import com.cs.beam.db.common.WorkflowStateRepository
import com.cs.beam.model.ExecutionCommand
import com.cs.beam.model.StateContext
import com.cs.beam.model.StateExecutionResult
import com.cs.beam.model.WorkflowEngineScope
import com.cs.beam.model.WorkflowRequest
import com.cs.beam.model.WorkflowResponse
import com.cs.beam.model.WorkflowScope
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationContext
import org.springframework.stereotype.Component
import java.time.LocalDateTime

/**
 * Runs a workflow state after state from request.startAt, storing each state, its logs and the
 * variables, until a state ends the workflow, fails or waits. A request with a parentState
 * resumes the wait named by startAt inside that top-level Parallel state.
 */
@Component
class StateMachineService(
    applicationContext: ApplicationContext,
    private val workflowRepository: WorkflowRepository,
    private val workflowStateRepository: WorkflowStateRepository,
    variablesRepository: VariablesRepository,
    logsRepository: LogsRepository,
    private val dagLogsRepository: DagLogsRepository,
) : FSMUtils(workflowStateRepository, variablesRepository, logsRepository), StateMachine {

    private val logger = LoggerFactory.getLogger(StateMachineService::class.java)
    /**
     * The same factory is handed to ParallelFunction, so branch states are run by the same task
     * lookup as top-level ones.
     */
    private val sequentialFunctionsFactory = SequentialFunctionsFactory(applicationContext)
    private val parallelFunction =
        ParallelFunction(workflowStateRepository, variablesRepository, logsRepository, sequentialFunctionsFactory)

    override suspend fun run(workflowRequest: WorkflowRequest): WorkflowResponse {
        val workflowEntity = workflowRequest.workflowEntity
        val workflowGraph = workflowRequest.workflowGraph
        // "sync" gives EXPRESS, and every other type, which in practice is "async", gives
        // STANDARD.
        val mode = if (workflowEntity.workflowType == "sync") Engine.EXPRESS else Engine.STANDARD
        val workflowContext = if (mode == Engine.EXPRESS)
            ExpressWorkflowContext(workflowEntity, workflowRequest.variables)
        else StandardWorkflowContext(workflowEntity, workflowRequest.variables)
        // This context lives for one run. It is written to the database only when the run ends
        // waiting, so that resumeParallel can load it later.
        val dfsContext = DfsContext(dagLogsRepository)
        // ParallelFunction.execute resumes under any scope but REQUEST, so only the resumed
        // Parallel state gets the request's scope; every state run afresh gets REQUEST.
        val engineScope = WorkflowEngineScope(mode, WorkflowScope.REQUEST)
        val parentState = workflowRequest.parentState
        // If startAt names no state, the loop is skipped and the run is saved as "s" with no
        // result.
        var state: WorkflowState? = parentState ?: workflowGraph.workflowStateMap[workflowRequest.startAt]
        var result: StateExecutionResult? = null
        var status = "s"
        while (state != null) {
            logger.debug("Status: Running state ${state.name} for workflow ${workflowContext.processId}")
            val stateContext = StateContext(state, dfsContext, engineScope, state.name)
            result = when {
                state === parentState -> resumeParallel(workflowGraph, workflowContext,
                    stateContext.copy(workflowEngineScope = WorkflowEngineScope(mode, workflowRequest.scope)), workflowRequest.startAt)
                state.type == StateType.Parallel -> parallelFunction.execute(workflowGraph, workflowContext, stateContext)
                else -> sequentialFunctionsFactory.runState(workflowGraph, workflowContext, stateContext)
            }
            // The state and its variables are written before the status checks, so a failing or
            // waiting state's logs and variables are kept too.
            updateStateAndLogs(result)
            updateVariables(workflowEntity, workflowContext, state.name)
            // A failure is checked before a wait, so a result that is both ends the workflow as
            // "f".
            if (!result.isSuccess) {
                status = "f"
                break
            }
            if (result.isWaitState) {
                status = "w"
                break
            }
            // The resumed Parallel state moves on to its own next rather than to the result's
            // nextState. A name missing from the map gives null and ends the run as "s".
            state = if (state.isEnd) null
            else workflowGraph.workflowStateMap[if (state === parentState) state.next else result.nextState]
        }
        // Keeping the graph only while waiting means a finished or failed run leaves no stored
        // dependency graph.
        if (status == "w") dfsContext.saveToDatabase(workflowContext) else dfsContext.deleteFromDatabase(workflowContext)
        val command = ExecutionCommand(status, LocalDateTime.now(), workflowContext.getAllVariables(),
            status == "f", result?.throwable)
        workflowEntity.status = command.status
        workflowEntity.updatedAt = command.updatedAt
        workflowRepository.save(workflowEntity)
        // lastState is empty when no state ran, and the message then ends with the bare "at".
        val lastState = result?.taskContext?.name() ?: ""
        return WorkflowResponse(
            command.variables,
            workflowEntity.id.toString(),
            command.status,
            when (command.status) {
                "s" -> "Workflow completed"
                "w" -> "Workflow waiting at $lastState"
                else -> "Workflow failed at $lastState"
            },
            if (command.isError) command.errorTrace?.toString() ?: result?.errorMessage ?: "" else ""
        )
    }

    /**
     * Goes on in the branch that holds the waiting state named waitingTask, at the state after it,
     * with the dependency graph stored when the workflow began to wait.
     */
    private suspend fun resumeParallel(
        workflowGraph: WorkflowGraph,
        workflowContext: WorkflowContext,
        stateContext: StateContext,
        waitingTask: String
    ): StateExecutionResult {
        // The graph saved when the run began waiting is reloaded before the branch continues.
        stateContext.dfsContext.loadFromDatabase(workflowContext)
        val waitingRow = workflowStateRepository.findWorkflowStatesByTaskName(workflowContext.id, waitingTask)!!
        // Dropping the top-level row leaves the rows from the next level down to the waiting state
        // itself.
        val dependantStates = workflowStateRepository.statePath(waitingRow).drop(1)
        var waitingState = stateContext.stateInstance
        // Each row name is looked up among the branches of the current Parallel state, one level
        // at a time. For the path [split, inner, signoff], inner is found in split's branches and
        // then signoff in inner's. A level that is not Parallel throws ClassCastException, and a
        // name in no branch throws NoSuchElementException.
        for (row in dependantStates) {
            waitingState = (waitingState as ParallelWorkflowState).branches.firstNotNullOf { it.workflowStateMap[row.name] }
        }
        return parallelFunction.executeResume(workflowGraph, workflowContext,
            stateContext.copy(taskToExecute = waitingState.next), dependantStates)
    }
}

/**
 * The rows of the states from the top-level state down to the given one, leaving out the branch
 * rows between them.
 */
internal suspend fun WorkflowStateRepository.statePath(stateEntity: WorkflowStateEntity): List<WorkflowStateEntity> {
    // Each state row's parentId points to a branch row, whose own parentId points to the enclosing
    // Parallel state row. The branch row is skipped and the state row is put at the front. With
    // wait row w under branch b under top-level p, the result is [p, w]; a top-level row alone
    // gives a list of size 1.
    val path = mutableListOf(stateEntity)
    while (path[0].parentId != null) {
        val branchEntity = findById(path[0].parentId!!)!!
        path.add(0, findById(branchEntity.parentId!!)!!)
    }
    return path
}
