/*
 * Starts the engine against a PostgreSQL database and runs two workflows from the command line.
 * The "order" workflow is started first and its result printed. The "approval" workflow is then
 * started, polled until its stored status leaves "p", and resumed at "managerApproval". Each state
 * with its logs is printed before the workers are shut down. Three WorkflowTask beans are
 * registered under the names checkAmount, chargeCard and reserveStock. A lifecycle listener prints
 * each hook that WorkflowExecutorService fires around a state-machine run.
 */
package com.cs.beam.example

import com.cs.beam.BeamConfiguration
import com.cs.beam.common.runtime.BeamEngineConfig
import com.cs.beam.common.runtime.BeamRuntime
import com.cs.beam.common.runtime.DataSource
import com.cs.beam.common.runtime.WorkflowHistory
import com.cs.beam.common.runtime.WorkflowLifeCycleEvent
import com.cs.beam.common.runtime.WorkflowRuntime
import com.cs.beam.common.runtime.WorkflowTask
import com.cs.beam.context.TaskContext
import com.cs.beam.context.WorkflowContext
import com.cs.beam.model.WorkflowResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.CommandLineRunner
import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Import
import org.springframework.core.io.support.PathMatchingResourcePatternResolver
import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentHashMap
import kotlin.system.exitProcess

@SpringBootApplication
@Import(BeamConfiguration::class)
class ExampleApplication(
    private val beamRuntime: BeamRuntime,
    private val workflowRuntime: WorkflowRuntime,
    private val workflowHistory: WorkflowHistory,
    @Value("\${beam.db}") private val database: String,
) : CommandLineRunner {

    /**
     * runBlocking bridges the non-suspending CommandLineRunner to the suspending runtime calls.
     * initiate has to come first, because it loads the definitions that every later start and
     * resume looks up by name.
     */
    override fun run(vararg args: String) = runBlocking {
        // For beam.db "beam" the URL becomes "jdbc:postgresql:beam". isMigrationRequired makes
        // initiate run Flyway, and maxWorkers = 2 launches two queue-polling coroutines.
        beamRuntime.initiate(BeamEngineConfig(
            DataSource("jdbc:postgresql:$database", userName = "postgres", password = "postgres", isMigrationRequired = true),
            PathMatchingResourcePatternResolver().getResources("classpath:workflows/*.json").toSet(),
            maxWorkers = 2))
        // The finally block cancels the worker coroutines even when a start, resume or timeout
        // throws.
        try {
            // The current time in milliseconds makes the resource ids differ from one run to the
            // next.
            val run = System.currentTimeMillis()
            // With amount 250, checkAmount stores size "big" because 250 >= 100. A sync definition
            // runs to its end inside this call, while an async one comes back queued with status
            // "p".
            val order = workflowRuntime.startWorkflowInstance(ConcurrentHashMap(mapOf("amount" to 250)), "order", "order-$run")
            println("sync order: status ${order.status}, variables ${order.resultVariable}")

            val queued = workflowRuntime.startWorkflowInstance(ConcurrentHashMap(mapOf("amount" to 40)), "approval", "approval-$run")
            // workflowId comes back as the string form of the row id, so toLong recovers the
            // number.
            val workflowId = queued.workflowId.toLong()
            println("async approval $workflowId: status ${queued.status} (queued)")
            // This re-reads the row every 200 ms while it is still "p". After 30 s withTimeout
            // throws TimeoutCancellationException, and the finally block still shuts the engine
            // down.
            val status = withTimeout(30_000) {
                while (workflowHistory.getWorkflowHistory(workflowId).status == "p") delay(200)
                workflowHistory.getWorkflowHistory(workflowId).status
            }
            println("async approval: status $status, pending ${workflowHistory.getPendingTask(workflowId).taskList.map { it.taskName }}")
            // Resuming only works if "managerApproval" is a Wait state stored with status "w";
            // otherwise IllegalArgumentException is thrown. approvedBy is laid over the variables
            // stored at start, and the empty loopInstance is ignored.
            val resumed = workflowRuntime.resumeWorkflowInstance(
                ConcurrentHashMap(mapOf("approvedBy" to "alice")), "managerApproval", "", workflowId)
            println("async approval resumed: status ${resumed.status}, variables ${resumed.resultVariable}")
            workflowHistory.getWorkflowHistoryAndStateLogs(workflowId).stateAndLogs.forEach {
                println("  ${it.taskName} (${it.taskType}) ${it.status}, logs ${it.logs.map { log -> log.response }}")
            }
        } finally {
            beamRuntime.shutDown()
        }
    }
}

/** Sorts the order by its amount; the Condition state reads "size". */
@Component("checkAmount")
class CheckAmount : WorkflowTask {
    /**
     * toInt truncates, so 99.9 gives 99 and "small". Exactly 100 gives "big".
     */
    override suspend fun execute(workflowContext: WorkflowContext, taskContext: TaskContext) {
        // The typed getVariable asks for a Number, so a JSON integer and a decimal are both
        // accepted before conversion.
        val amount = workflowContext.getVariable("amount", Number::class.java).toInt()
        workflowContext.setVariable("size", if (amount >= 100) "big" else "small")
    }
}

/** Records the call it would make to a payment service. */
@Component("chargeCard")
class ChargeCard : WorkflowTask {
    /**
     * Only a log entry is written; no HTTP call is made. With amount 250 the stored request is
     * {"amount":250}.
     */
    override suspend fun execute(workflowContext: WorkflowContext, taskContext: TaskContext) {
        taskContext.appendLog(taskContext.createLogInstance().apply {
            url = "/payments"
            requestType = "POST"
            request = """{"amount":${workflowContext.getVariable("amount")}}"""
            response = """{"charged":true}"""
        })
        workflowContext.setVariable("charged", true)
    }
}

@Component("reserveStock")
class ReserveStock : WorkflowTask {
    override suspend fun execute(workflowContext: WorkflowContext, taskContext: TaskContext) =
        workflowContext.setVariable("reserved", true)
}

/**
 * The executor fires these hooks around each state-machine run, including runs the queue workers
 * make and resumes. A queued start fires none of them.
 */
@Component
class PrintingLifeCycle : WorkflowLifeCycleEvent {
    override suspend fun onBeforeWorkflowExecution(variables: Map<String, Any>) = println("  [hook] before run: $variables")
    override suspend fun onAfterWorkflowExecution(workflowResponse: WorkflowResponse) =
        println("  [hook] after run: workflow ${workflowResponse.workflowId} ${workflowResponse.status}")
    override suspend fun onWorkflowError(ex: Exception) = println("  [hook] error: $ex")
}

/**
 * runApplication returns only after the CommandLineRunner finishes. SpringApplication.exit closes
 * the context and its result becomes the process exit code.
 */
fun main(args: Array<String>) {
    exitProcess(SpringApplication.exit(runApplication<ExampleApplication>(*args)))
}
