/*
 * Runs real commands to check three things: what ProcessRunner returns or throws, what
 * ProcessLister reads from the process table, and ProcessGroupDescriber. The describer names the
 * process groups found under a root pid, leaving out the root's own group. The last test feeds the
 * describer a fixed table through an object implementing ProcessSource, so group choice and naming
 * can be traced pid by pid.
 */
package app.replay

import com.altatix.agentreplay.move.ProcessEntry
import com.altatix.process.ProcessSpec
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class ProcessesTest {
    @Test fun runnerTellsHowACommandEnded() = runBlocking<Unit> {
        val runner = ProcessRunner()
        val echo = runner.run(ProcessSpec(listOf("echo", "hi")), 5.seconds)
        assertTrue(echo.ok)
        assertEquals("hi\n", echo.output)
        // A nonzero exit comes back as a result that is not ok. A timeout or a program that cannot
        // start throws ProcessException instead.
        assertFalse(runner.run(ProcessSpec(listOf("false")), 5.seconds).ok)
        assertFailsWith<ProcessException> { runner.run(ProcessSpec(listOf("sleep", "5")), 200.milliseconds) }
        assertFailsWith<ProcessException> { runner.run(ProcessSpec(listOf("/nonexistent/x")), 5.seconds) }
    }

    @Test fun listerReadsPs() = runBlocking {
        val child = ProcessBuilder("sleep", "30").start()
        try {
            val lister = ProcessLister(ProcessRunner())
            val me = ProcessHandle.current()
            val entries = lister.listProcesses()
            // The table must hold this JVM with its real parent, and the started sleep with this
            // JVM as parent. formatSize for the child must end with its arguments.
            assertTrue(entries.any { it.pid == me.pid() && it.ppid == me.parent().get().pid() })
            assertTrue(entries.any { it.pid == child.pid() && it.ppid == me.pid() })
            assertTrue(lister.formatSize(child.pid())!!.endsWith("sleep 30"))
        } finally {
            child.destroyForcibly()
        }
    }

    @Test fun describerNamesTheOtherGroupsUnderALiveProcess() = runBlocking {
        // setsid puts the background sleep in a group of its own.
        val root = ProcessBuilder("sh", "-c", "setsid sleep 31 & read x").start()
        try {
            val describer = ProcessGroupDescriber(ProcessLister(ProcessRunner()))
            var others = describer.describeOtherProcesses(root.pid())
            // The background job may not have moved into its own group yet, so the check is
            // retried up to 50 times, 100 ms apart, for about five seconds.
            for (i in 1..50) {
                if (others.singleOrNull()?.endsWith("sleep 31") == true) break
                delay(100)
                others = describer.describeOtherProcesses(root.pid())
            }
            assertTrue(others.single().endsWith("sleep 31"), "$others")
        } finally {
            // Descendants are killed first, while they can still be found under the root.
            root.descendants().forEach { it.destroyForcibly() }
            root.destroyForcibly()
        }
    }

    @Test fun describerPicksTheLeadersLowestChild() = runBlocking {
        // Entries read as (pid, parent, group). Group 20's leader hangs under 11, a child of root
        // 10. The leader's children are 22 and 21, so the lowest, 21, names the group, even though
        // 22 is listed first and 23 sits deeper.
        val table = listOf(
            ProcessEntry(10, 1, 10), ProcessEntry(11, 10, 10), // the root's own group is left out
            ProcessEntry(20, 11, 20), ProcessEntry(22, 20, 20), ProcessEntry(21, 20, 20), ProcessEntry(23, 22, 20),
            ProcessEntry(30, 10, 30), // a leader alone, with no command line
            ProcessEntry(40, 1, 40), // not under the root
        )
        val source = object : ProcessSource {
            override suspend fun listProcesses() = table
            override fun formatSize(pid: Long) = if (pid == 30L) null else "cmd$pid"
        }
        val describer = ProcessGroupDescriber(source)
        // Group 30 has no command line, so it gets a label carrying its pid. Pid 40 lies outside
        // the root and is left out, and an unknown root gives an empty list.
        assertEquals(listOf("cmd21", "a process (pid 30)"), describer.describeOtherProcesses(10))
        assertEquals(emptyList(), describer.describeOtherProcesses(99))
    }
}
