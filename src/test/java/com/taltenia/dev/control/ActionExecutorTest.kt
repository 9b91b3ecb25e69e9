package com.taltenia.dev.control

import com.taltenia.dev.ai.DevAction
import com.taltenia.dev.data.DevStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Task actions as the AI hands them on: add, list most urgent first, mark done. */
@RunWith(RobolectricTestRunner::class)
class ActionExecutorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = DevStore(app)
    private fun run(type: String, vararg p: Pair<String, String>) =
        ActionExecutor.execute(app, store, DevAction(type, mapOf(*p))).message

    @Test
    fun tasksAreAddedListedByPriorityAndDone() {
        run("task_add", "text" to "Doodh lana", "priority" to "3")
        run("task_add", "text" to "Bill bharna", "priority" to "1")
        assertEquals("Task ka naam nahi mila", run("task_add", "text" to " "))
        val list = run("task_list").lines()
        assertTrue(list[1].endsWith("Bill bharna"))
        assertTrue(list[2].endsWith("Doodh lana"))
        assertEquals("Ho gaya: Bill bharna", run("task_done", "text" to "bill"))
        assertEquals(2, run("task_list").lines().size)
    }
}
