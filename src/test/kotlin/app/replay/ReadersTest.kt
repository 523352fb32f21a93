/*
 * Checks two agent readers against files written into a temporary folder. The first test covers
 * how ClaudeAgent picks a session's driver when several live session files name the same session.
 * The second covers how CodexAgent finds a rollout log through a symlinked sessions folder, and
 * reads its session id from either path form.
 */
package app.replay

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class ReadersTest {
    @TempDir lateinit var dir: Path

    @Test fun twoLiveSessionFilesPickTheInteractiveOne() {
        val sessions = Files.createDirectories(dir.resolve("sessions"))
        Files.writeString(sessions.resolve("1.json"), """{"pid":101,"sessionId":"s","kind":"interactive","status":"idle","entrypoint":"sdk-ts"}""")
        Files.writeString(sessions.resolve("2.json"), """{"pid":202,"sessionId":"s","kind":"bg","status":"busy","entrypoint":"cli"}""")
        // Both files name session "s" and both pids count as alive. The interactive idle one, pid
        // 101, wins over the busy background one, pid 202.
        val driver = ClaudeAgent(AgentContext(), dir, isAlive = { true }, startTime = { null }).drivers().getValue("s")
        assertEquals(101L to "app", driver.pid to driver.where)
    }

    @Test fun codexRolloutUnderASymlinkedSessionsFolderIsFound() {
        val id = "0190a1b2-c3d4-4e5f-8a9b-0c1d2e3f4a5b"
        val work = Files.createDirectories(dir.resolve("work"))
        val real = Files.createDirectories(dir.resolve("real/2025/01/01"))
        Files.writeString(real.resolve("rollout-2025-01-01T00-00-00-$id.jsonl"), """{"type":"session_meta","payload":{"id":"$id","cwd":"$work"}}""" + "\n")
        val home = Files.createDirectories(dir.resolve("codex"))
        Files.createSymbolicLink(home.resolve("sessions"), dir.resolve("real"))
        val codex = CodexAgent(AgentContext(), home, isRunning = { false })
        val logs = codex.logs(work, 0)
        // The log is reported through the symlink under the agent's home, not under "real".
        // sessionOf gives the same id for that path and for its resolved real path.
        assertEquals(listOf(home.resolve("sessions/2025/01/01/rollout-2025-01-01T00-00-00-$id.jsonl")), logs)
        assertEquals(listOf(id, id), listOf(codex.sessionOf(logs[0], work), codex.sessionOf(logs[0].toRealPath(), work)))
    }
}
