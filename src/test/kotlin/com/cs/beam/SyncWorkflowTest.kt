/*
 * Runs whole workflows through WorkflowRuntime and checks their results, persisted variables,
 * lifecycle hooks and history views. Each start uses a definition that the base class loaded from
 * the classpath workflows folder, and it gets a fresh random UUID. The same run is cross-checked
 * through several entry points: by workflow id and by resource id, with and without non-task
 * states, and per branch. The failure cases check the status f, the pending tasks, and that
 * history lookups on unknown ids wrap a not-found cause.
 */
package com.cs.beam

import com.cs.beam.common.constants.Constants
import com.cs.beam.common.runtime.WorkflowHistory
import com.cs.beam.common.runtime.WorkflowRuntime
import com.cs.beam.core.constants.JsonException
import com.cs.beam.core.constants.ResourceNotFoundException
import com.cs.beam.db.common.VariablesRepository
import com.cs.beam.expressengine.constants.WorkflowTaskHistoryException
import com.fasterxml.jackson.databind.JsonNode
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SyncWorkflowTest : EngineTestBase() {
    @Autowired lateinit var workflowRuntime: WorkflowRuntime
    @Autowired lateinit var workflowHistory: WorkflowHistory
    @Autowired lateinit var variablesRepository: VariablesRepository
    @Autowired lateinit var lifeCycleRecorder: LifeCycleRecorder

    /**
     * The pairs are copied into a ConcurrentHashMap, and each start gets a new random UUID string,
     * so repeated starts never share one.
     */
    private suspend fun start(name: String, vararg variables: Pair<String, Any>) =
        workflowRuntime.startWorkflowInstance(ConcurrentHashMap(variables.toMap()), name, UUID.randomUUID().toString())

    @Test
    fun `a sync workflow runs every state and its history shows states and logs`() = runBlocking {
        // The recorder bean is shared by every test, so it is emptied before this run's hook calls
        // are counted.
        lifeCycleRecorder.events.clear()
        val response = start("order", "customer" to "c1")
        assertEquals("s", response.status)
        val expected = listOf("customer", "validate", "charge", "ship", "email", "audit")
        // The keys are the input customer plus one variable per Recorder state, each stored under
        // that state's name.
        assertEquals(expected.toSet(), (response.resultVariable as Map<*, *>).keys)
        val workflowId = response.workflowId.toLong()
        assertTrue(expected.all { variablesRepository.findByWorkflowId(workflowId)!!.data.contains(it) })
        assertEquals(listOf("before", "after:s"), lifeCycleRecorder.events)

        val tasks = workflowHistory.getWorkflowHistory(workflowId, true)
        assertEquals("s", tasks.status)
        // Two calls, because validate and charge are the only Recorders built with a response, and
        // each logs one call.
        assertEquals(2, tasks.totalAPICalls)
        assertEquals(listOf("validate", "fanout", "payment", "charge", "delivery", "ship", "inform", "mail",
            "email", "ledger", "audit", "done"), tasks.taskList.map { it.taskName })
        // Success-typed states are exempt from this check; every other listed state must have
        // finished with status s.
        assertTrue(tasks.taskList.filter { it.taskType != "Success" }.all { it.status == "s" })
        // With false the list gains exactly one entry, the Condition state at position 1, so the
        // true flag hides that state.
        val all = workflowHistory.getWorkflowHistory(workflowId, false)
        assertEquals(tasks.taskList.size + 1, all.taskList.size)
        assertEquals("Condition", all.taskList[1].taskType)
        val resource = workflowRepository.findById(workflowId)!!.resourceId
        // The lookup by resource id must return the same list as the lookup by workflow id.
        assertEquals(all.taskList, workflowHistory.getWorkflowHistoryByResourceId(resource, false).taskList)

        val logs = workflowHistory.getWorkflowHistoryAndStateLogs(workflowId)
        assertEquals(logs, workflowHistory.getWorkflowHistoryAndStateLogs(resource))
        // Validate's response was JSON text and comes back as a JsonNode, while charge's plain
        // text stays a string.
        val validate = logs.stateAndLogs.single { it.taskName == "validate" }.logs.single()
        assertTrue((validate.response as JsonNode)["ok"].asBoolean())
        assertEquals("accepted", logs.stateAndLogs.single { it.taskName == "charge" }.logs.single().response)

        val payment = tasks.taskList.single { it.taskName == "payment" }
        // The payment state's own history holds only charge's logged call, so the branch view
        // counts one API call.
        val branch = workflowHistory.getTaskHistory(workflowId, payment.taskId!!)
        assertEquals(listOf("accepted"), branch.logs.map { it.response })
        assertEquals(1, branch.totalAPICalls)
    }

    @Test
    fun `AND, OR and SIMPLE conditions pick the next state from the variables`() = runBlocking {
        // Gold in eu picks andTask, gold in asia picks orTask, and bronze in eu picks simpleTask;
        // the chosen task is the only result key ending in Task.
        val chosen = listOf(
            start("choose", "tier" to "gold", "region" to "eu"),
            start("choose", "tier" to "gold", "region" to "asia"),
            start("choose", "tier" to "bronze", "region" to "eu")
        ).map { response -> (response.resultVariable as Map<*, *>).keys.single { it.toString().endsWith("Task") } }
        assertEquals(listOf("andTask", "orTask", "simpleTask"), chosen)
    }

    @Test
    fun `an unmatched condition and a throwing task fail the workflow and show as pending`() = runBlocking {
        // No branch matches tier none, so the run fails and the condition state pick stays
        // pending.
        val unmatched = start("choose", "tier" to "none")
        assertEquals("f", unmatched.status)
        assertEquals(listOf("pick"), workflowHistory.getPendingTask(unmatched.workflowId.toLong()).taskList.map { it.taskName })

        val failed = start("failing")
        assertEquals("f", failed.status)
        assertTrue(failed.errorDetails.contains("explode failed"))
        val resource = workflowRepository.findById(failed.workflowId.toLong())!!.resourceId
        val pending = workflowHistory.getPendingTaskByResourceId(resource).taskList.single()
        assertEquals("explode" to "f", pending.taskName to pending.status)
    }

    @Test
    fun `an error during a run reaches the error hook and the caller`() = runBlocking {
        lifeCycleRecorder.events.clear()
        // Storing a bare Any makes the run throw JsonException to the caller, and the hooks then
        // record before and error but never after.
        assertThrows<JsonException> { start("poison") }
        assertEquals(listOf("before", "error"), lifeCycleRecorder.events)
    }

    @Test
    fun `unknown workflows, invalid types and unknown ids are refused`() = runBlocking {
        assertThrows<ResourceNotFoundException> { start("missing") }
        assertEquals(Constants.ERR_INVALID_WORKFLOW_TYPE, assertThrows<IllegalArgumentException> { start("batch") }.message)
        // Each lookup with id -1 or resource missing must wrap ResourceNotFoundException in
        // WorkflowTaskHistoryException, with a workflow-id or resource-id message.
        val history = listOf<suspend () -> Any>(
            { workflowHistory.getWorkflowHistory(-1) },
            { workflowHistory.getWorkflowHistoryByResourceId("missing") },
            { workflowHistory.getWorkflowHistoryAndStateLogs(-1) },
            { workflowHistory.getWorkflowHistoryAndStateLogs("missing") },
            { workflowHistory.getTaskHistory(-1, -1) },
            { workflowHistory.getPendingTask(-1) },
            { workflowHistory.getPendingTaskByResourceId("missing") }
        )
        for (call in history) {
            val error = assertThrows<WorkflowTaskHistoryException> { call() }
            assertTrue(error.cause is ResourceNotFoundException)
            assertTrue(error.cause!!.message in setOf(Constants.ERR_WORKFLOW_ID_NOT_FOUND, Constants.ERR_RESOURCE_ID_NOT_FOUND))
        }
    }
}
