/*
 * Each test starts a shell whose command line reads like a claude launch, writes its session file,
 * then drives SessionMover through a preview or a move. Refusals are checked by the code their
 * ReplayApiException carries. The last two tests check that SessionNotifier writes notices only
 * under /dev for a relative tty path, and that DeviceFileAccess refuses anything that is not a
 * device.
 */
package app.replay

import com.altatix.agentreplay.move.CarriedFlag
import com.altatix.agentreplay.move.ProcessIdentity
import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** A live `sh` blocked in `read` stands in for a terminal Claude Code; its session file is written here. */
class SessionMoverTest {
    @TempDir lateinit var home: Path
    /**
     * Every process claude() starts; stopAll kills each one after every test.
     */
    private val started = mutableListOf<Process>()

    @AfterTest fun stopAll() = started.forEach { it.destroyForcibly() }

    private fun claude(status: String): Process {
        // The words after the script become $0 and its arguments, so the process's command line
        // reads as claude --model opus --add-dir sub for the launch flags to be parsed from.
        val p = ProcessBuilder("sh", "-c", "read x", "claude", "--model", "opus", "--add-dir", "sub").start()
        started += p
        Files.createDirectories(home.resolve("sessions"))
        // The file is named by pid and ties that pid to session "s1" in folder "/w" with the given
        // status.
        val file = mapOf("pid" to p.pid(), "sessionId" to "s1", "cwd" to "/w", "status" to status, "kind" to "interactive", "entrypoint" to "cli")
        Files.writeString(home.resolve("sessions/${p.pid()}.json"), Json.write(file))
        return p
    }

    /**
     * A getter, so each use builds a new SessionMover over the same home.
     */
    private val mover get() = SessionMover(home, { true }, SessionNotifier(ProcessRunner()), ProcessLister(ProcessRunner()))

    /**
     * Runs block, requires it to throw ReplayApiException, and compares that exception's code with
     * code.
     */
    private fun refused(code: String, block: suspend () -> Unit) =
        assertEquals(code, assertFailsWith<ReplayApiException> { runBlocking { block() } }.code)

    @Test fun previewShowsLaunchFlagsAndIdentity() = runBlocking {
        val p = claude("idle")
        val preview = mover.previewMove("s1")
        assertEquals("opus", preview.flags.model)
        // The relative "sub" resolves against the session's cwd "/w".
        assertEquals(listOf(CarriedFlag("--add-dir", listOf("/w/sub"))), preview.flags.carried)
        // The identity pairs the pid with its start time in epoch milliseconds.
        assertEquals(ProcessIdentity(p.pid(), p.info().startInstant().get().toEpochMilli()), preview.process)
        assertFalse(preview.endsAtOnce)
    }

    @Test fun moveAsksAnIdleClaudeToExit() = runBlocking {
        val p = claude("idle")
        // An idle session moves without a kill, and the shell has exited by the time the call
        // returns.
        val outcome = mover.moveAndLaunch("s1", false, null, null)
        assertTrue(outcome.moved)
        assertFalse(outcome.killed)
        assertEquals(p.pid(), outcome.process.pid)
        assertFalse(p.isAlive)
    }

    @Test fun moveRefusesABusyClaude() {
        val p = claude("busy")
        // A busy session is refused with MOVE_WORKING, and its process is left running.
        refused("MOVE_WORKING") { mover.moveAndLaunch("s1", false, null, null) }
        assertTrue(p.isAlive)
    }

    @Test fun moveRefusesAChangedIdentity() {
        val p = claude("idle")
        // The given identity has the right pid but start time 1, which differs from the real
        // start, so the move is refused.
        refused("MOVE_CHANGED") { mover.moveAndLaunch("s1", true, ProcessIdentity(p.pid(), 1), null) }
        assertTrue(p.isAlive)
    }

    @Test fun moveRefusesASessionThatIsNotOpen() {
        // The process is dead while its session file remains, so the session counts as not open.
        claude("idle").apply { destroyForcibly().waitFor() }
        refused("MOVE_NOT_OPEN") { mover.moveAndLaunch("s1", false, null, null) }
    }

    @Test fun writeNoticeStaysUnderDev() {
        val written = mutableListOf<Pair<Path, String>>()
        val sink = object : FileSink {
            override fun isWritable(path: Path) = true
            override fun writeText(path: Path, text: String) { written += path to text }
        }
        val notifier = SessionNotifier(ProcessRunner(), sink)
        // A null tty, absolute paths, paths that climb with "..", and "/dev" itself are each
        // refused, with nothing written.
        for (tty in listOf(null, "/tmp/x", "../etc/x", "pts/../../tmp/x", "/dev")) assertFalse(notifier.writeNotice(tty, "s1", false))
        assertTrue(written.isEmpty())
        assertTrue(notifier.writeNotice("pts/7", "s\u00071", false))
        assertEquals(Path.of("/dev/pts/7"), written.single().first)
        assertTrue(written.single().second.endsWith("--resume s1\n"))
    }

    @Test fun deviceFileAccessRefusesNonDevices() {
        val file = Files.writeString(home.resolve("f"), "")
        val access = DeviceFileAccess()
        // Neither a regular file nor the /dev/pts directory counts as writable, and writing to a
        // regular file throws.
        assertFalse(access.isWritable(file))
        assertFalse(access.isWritable(Path.of("/dev/pts")))
        assertFailsWith<IllegalArgumentException> { access.writeText(file, "x") }
    }
}
