/*
 * Exercises async workflows end to end through the runtime, the history service and the
 * repositories. The engine, workflowRepository, config() and awaitStatus are inherited from
 * EngineTestBase. The tests use the definitions twotasks, hold, branchwait, branchfail and
 * failing. They cover a queued start waiting for workers, a top-level wait, waits nested in
 * Parallel branches, a branch failing after resume, and refused resumes.
 */
package com.cs.beam

import com.cs.beam.common.constants.Constants
import com.cs.beam.common.runtime.WorkflowHistory
import com.cs.beam.common.runtime.WorkflowRuntime
import com.cs.beam.core.constants.ResourceNotFoundException
import com.cs.beam.db.common.VariablesRepository
import com.cs.beam.db.common.WorkflowStateRepository
import com.cs.beam.db.standard.WorkflowProcessQueueRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AsyncWorkflowTest : EngineTestBase() {
    @Autowired lateinit var workflowRuntime: WorkflowRuntime
    @Autowired lateinit var workflowHistory: WorkflowHistory
    @Autowired lateinit var variablesRepository: VariablesRepository
    @Autowired lateinit var workflowStateRepository: WorkflowStateRepository
    @Autowired lateinit var workflowProcessQueueRepository: WorkflowProcessQueueRepository

    /**
     * A fresh random resource id is used for each start. Every async start must come back as "p",
     * because the executor only queues it.
     */
    private suspend fun start(name: String, vararg variables: Pair<String, Any>): Long {
        val response = workflowRuntime.startWorkflowInstance(
            ConcurrentHashMap(variables.toMap()), name, UUID.randomUUID().toString())
        assertEquals("p", response.status)
        return response.workflowId.toLong()
    }

    /**
     * loopInstance is passed empty, since the runtime ignores it.
     */
    private suspend fun resume(workflowId: Long, taskName: String, vararg variables: Pair<String, Any>) =
        workflowRuntime.resumeWorkflowInstance(ConcurrentHashMap(variables.toMap()), taskName, "", workflowId)

    /**
     * This maps each stored state name to its status. A name stored twice keeps its last row.
     */
    private suspend fun statuses(workflowId: Long) =
        workflowStateRepository.findWorkflowAllStatesByWorkflowId(workflowId)!!.associate { it.name to it.status }

    @Test
    fun `a queued workflow waits while the engine is shut down and a worker runs it after initiate`() = runBlocking {
        beamRuntime.shutDown()
        val workflowId = start("twotasks", "input" to "x")
        delay(1500)
        assertEquals("p", workflowRepository.findById(workflowId)!!.status)
        beamRuntime.initiate(config())
        awaitStatus(workflowId, "s")
        assertEquals(mapOf("first" to "s", "second" to "s"), statuses(workflowId))
        assertTrue(workflowProcessQueueRepository.findAll().toList().none { it.workflowId == workflowId })
    }

    @Test
    fun `a waiting workflow lists its wait as pending and resumes with old and new variables`() = runBlocking {
        val workflowId = start("hold", "input" to "x")
        awaitStatus(workflowId, "w")
        assertEquals(listOf("hold" to "w"), workflowHistory.getPendingTask(workflowId).taskList.map { it.taskName to it.status })
        assertEquals(null, statuses(workflowId)["finish"])

        val response = resume(workflowId, "hold", "approval" to "yes")
        assertEquals("s", response.status)
        assertEquals(mapOf("hold" to "s", "finish" to "s"), statuses(workflowId).filterKeys { it in setOf("hold", "finish") })
        val stored = variablesRepository.findByWorkflowId(workflowId)!!.data
        assertTrue(listOf("input", "prepare", "approval", "finish").all { stored.contains("\"$it\"") })
    }

    @Test
    fun `a wait inside a Parallel branch resumes the branch and the states after the Parallel state`() = runBlocking {
        val workflowId = start("branchwait")
        awaitStatus(workflowId, "w")
        assertEquals(mapOf("bill" to "s", "signoff" to "w", "split" to "w"),
            statuses(workflowId).filterKeys { it in setOf("bill", "signoff", "split") })
        val pending = workflowHistory.getPendingTask(workflowId).taskList.associate { it.taskName to it.status }
        assertEquals(mapOf("signoff" to "w", "billed" to "p"), pending.filterKeys { it in setOf("signoff", "billed") })

        assertEquals("w", resume(workflowId, "signoff").status)
        assertEquals(null, statuses(workflowId)["close"])
        val response = resume(workflowId, "countersign")
        assertEquals("s", response.status)
        assertEquals(mapOf("signoff" to "s", "countersign" to "s", "approved" to "s", "close" to "s"),
            statuses(workflowId).filterKeys { it in setOf("signoff", "countersign", "approved", "close") })
        assertEquals(listOf("approved", "bill", "close", "prepare"), (response.resultVariable as Map<*, *>).keys.map { it.toString() }.sorted())
    }

    @Test
    fun `a resumed Parallel branch that fails fails the workflow`() = runBlocking {
        val workflowId = start("branchfail")
        awaitStatus(workflowId, "w")
        assertEquals("f", resume(workflowId, "check").status)
        assertEquals(null, statuses(workflowId)["close"])
    }

    @Test
    fun `resuming a sync workflow, an unknown id or a state that is not waiting is refused`() = runBlocking {
        val sync = workflowRuntime.startWorkflowInstance(ConcurrentHashMap(), "failing", UUID.randomUUID().toString())
        assertEquals(Constants.ERR_RESUME_WORKFLOW_ERROR,
            assertThrows<IllegalArgumentException> { resume(sync.workflowId.toLong(), "explode") }.message)
        assertEquals(Constants.ERR_WORKFLOW_ID_NOT_FOUND,
            assertThrows<ResourceNotFoundException> { resume(-1, "hold") }.message)
        val workflowId = start("hold")
        awaitStatus(workflowId, "w")
        assertThrows<IllegalArgumentException> { resume(workflowId, "prepare") }
        // runBlocking returns its last expression, and ending with Unit keeps the test method's
        // return type Unit, which JUnit requires.
        Unit
    }
}
