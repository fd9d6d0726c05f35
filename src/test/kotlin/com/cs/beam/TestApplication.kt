/*
 * Builds the Spring Boot context for the engine tests. It holds a host application that registers
 * task beans for the workflow definitions, a task that records variables and calls, a lifecycle
 * hook that logs which callbacks fired, and a base class that starts and stops the engine around
 * each test. The base class's config loads the definitions, and the engine then runs the beans
 * those definitions refer to.
 */
package com.cs.beam

import com.cs.beam.common.runtime.BeamEngineConfig
import com.cs.beam.common.runtime.BeamRuntime
import com.cs.beam.common.runtime.DataSource
import com.cs.beam.common.runtime.WorkflowLifeCycleEvent
import com.cs.beam.common.runtime.WorkflowTask
import com.cs.beam.context.TaskContext
import com.cs.beam.context.WorkflowContext
import com.cs.beam.db.common.WorkflowEntity
import com.cs.beam.db.common.WorkflowRepository
import com.cs.beam.model.WorkflowResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Import
import org.springframework.core.io.Resource
import org.springframework.core.io.support.PathMatchingResourcePatternResolver
import java.util.Collections

/**
 * A caller's application: it imports the engine and names its tasks as the states that run them.
 */
@SpringBootApplication
@Import(BeamConfiguration::class)
class TestApplication {
    /**
     * Only validate and charge pass a response, so only they log a call; validate's text is JSON.
     */
    @Bean fun validate() = Recorder("""{"ok":true}""")
    @Bean fun charge() = Recorder("accepted")
    @Bean fun ship() = Recorder()
    @Bean fun email() = Recorder()
    @Bean fun audit() = Recorder()
    @Bean fun andTask() = Recorder()
    @Bean fun orTask() = Recorder()
    @Bean fun simpleTask() = Recorder()
    @Bean fun first() = Recorder()
    @Bean fun second() = Recorder()
    @Bean fun prepare() = Recorder()
    @Bean fun finish() = Recorder()
    @Bean fun approved() = Recorder()
    @Bean fun bill() = Recorder()
    @Bean fun close() = Recorder()
    /**
     * explode always throws, which fails its workflow and puts this message in the error details.
     */
    @Bean fun explode() = object : WorkflowTask {
        override suspend fun execute(workflowContext: WorkflowContext, taskContext: TaskContext) =
            throw IllegalStateException("explode failed")
    }
    /**
     * This sets a bare Any as a variable, a value the run then rejects with JsonException.
     */
    @Bean fun poison() = object : WorkflowTask {
        override suspend fun execute(workflowContext: WorkflowContext, taskContext: TaskContext) =
            workflowContext.setVariable("poison", Any())
    }
    @Bean fun lifeCycleRecorder() = LifeCycleRecorder()
}

/**
 * Sets the variable named as its state to "done" and, given a response, logs one call.
 */
class Recorder(private val response: String? = null) : WorkflowTask {
    override suspend fun execute(workflowContext: WorkflowContext, taskContext: TaskContext) {
        // The state name is the variable key, so each Recorder state adds one result key.
        workflowContext.setVariable(taskContext.name(), "done")
        response?.let {
            // Every logged call carries the same fixed url, method and request; only the response
            // varies.
            taskContext.appendLog(taskContext.createLogInstance().apply {
                url = "/orders"
                requestType = "POST"
                request = """{"id":1}"""
                this.response = it
            })
        }
    }
}

class LifeCycleRecorder : WorkflowLifeCycleEvent {
    /**
     * The list is synchronized so that adds from the engine and the tests' reads and clears don't
     * race.
     */
    val events: MutableList<String> = Collections.synchronizedList(ArrayList())

    override suspend fun onBeforeWorkflowExecution(variables: Map<String, Any>) {
        events.add("before")
    }

    override suspend fun onAfterWorkflowExecution(workflowResponse: WorkflowResponse) {
        // The status is appended so a test can tell success s from failure f.
        events.add("after:${workflowResponse.status}")
    }

    override suspend fun onWorkflowError(ex: Exception) {
        events.add("error")
    }
}

/**
 * Starts the engine before each test, with migration and two workers, and stops it after.
 */
@SpringBootTest(classes = [TestApplication::class])
abstract class EngineTestBase {
    @Autowired lateinit var beamRuntime: BeamRuntime
    @Autowired lateinit var workflowRepository: WorkflowRepository
    @Value("\${beam.test.jdbc-url}") lateinit var jdbcUrl: String

    /**
     * By default every workflow definition is loaded; migration is switched on, so a dropped
     * schema is rebuilt at initiate.
     */
    fun config(vararg definitions: Resource = workflows()) = BeamEngineConfig(
        DataSource(jdbcUrl, SCHEMA, "postgres", "postgres", isMigrationRequired = true),
        definitions.toSet(),
        2
    )

    fun workflows(): Array<Resource> = PathMatchingResourcePatternResolver().getResources("classpath:workflows/*.json")

    @BeforeEach fun startEngine() = beamRuntime.initiate(config())

    @AfterEach fun stopEngine() = beamRuntime.shutDown()

    /**
     * Polls the workflow row every 100 ms until its status matches and gives up after 20 seconds
     * with a timeout exception; a missing row fails with a null-pointer error.
     */
    suspend fun awaitStatus(workflowId: Long, status: String): WorkflowEntity = withTimeout(20_000) {
        var workflow = workflowRepository.findById(workflowId)!!
        while (workflow.status != status) {
            delay(100)
            workflow = workflowRepository.findById(workflowId)!!
        }
        workflow
    }

    companion object {
        /**
         * The schema name is shared with EngineTest, which drops it and lists its tables.
         */
        const val SCHEMA = "beam_test"
    }
}
