package app.replay

import com.altatix.agentreplay.reader.ReplayRead
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class ReadersTest {
    @TempDir lateinit var dir: Path

    private fun call(id: String, name: String, input: String) =
        """{"type":"assistant","uuid":"a$id","message":{"id":"m$id","content":[{"type":"tool_use","id":"$id","name":"$name","input":$input}]}}"""

    private fun result(id: String, info: String) =
        """{"type":"user","uuid":"r$id","message":{"content":[{"type":"tool_result","tool_use_id":"$id","content":"ok"}]},"toolUseResult":$info}"""

    private fun edits(vararg lines: String): List<ReplayRead.Edit> {
        val reader = ClaudeAgent(AgentContext(), dir).reader(Path.of("/w"))
        val prompt = """{"type":"user","uuid":"u1","cwd":"/w","sessionId":"s","message":{"content":"fix it"}}"""
        return (listOf(prompt) + lines).flatMap { reader.read(it) }.filterIsInstance<ReplayRead.Edit>()
    }

    @Test fun bashDiffAfterAWholeReadGivesBeforeAndAfter() {
        val found = edits(
            call("t1", "Read", """{"file_path":"/w/a.txt"}"""),
            result("t1", """{"type":"text","file":{"filePath":"/w/a.txt","content":"one\ntwo\n","numLines":2,"startLine":1,"totalLines":2}}"""),
            call("t2", "Bash", """{"command":"sed -i s/two/2/ a.txt"}"""),
            result("t2", """{"stdout":"","bashEditDiff":[{"filePath":"/w/a.txt","structuredPatch":[{"oldStart":1,"oldLines":2,"newStart":1,"newLines":2,"lines":[" one","-two","+2"]}]}]}"""),
        )
        assertEquals(listOf(ReplayRead.Edit(Path.of("/w/a.txt"), "t2", 0, "one\ntwo\n", true, "one\n2\n")), found)
    }

    @Test fun writeThenEditGiveTwoVersions() {
        val found = edits(
            call("t1", "Write", """{"file_path":"/w/b.txt","content":"x\n"}"""),
            result("t1", """{"type":"create","filePath":"/w/b.txt","content":"x\n"}"""),
            call("t2", "Edit", """{"file_path":"/w/b.txt","old_string":"x","new_string":"y"}"""),
            result("t2", """{"type":"update","filePath":"/w/b.txt","originalFile":"x\n"}"""),
        )
        assertEquals(listOf(null to "x\n", "x\n" to "y\n"), found.map { it.before to it.after })
    }

    @Test fun twoLiveSessionFilesPickTheInteractiveOne() {
        val sessions = Files.createDirectories(dir.resolve("sessions"))
        Files.writeString(sessions.resolve("1.json"), """{"pid":101,"sessionId":"s","kind":"interactive","status":"idle","entrypoint":"sdk-ts"}""")
        Files.writeString(sessions.resolve("2.json"), """{"pid":202,"sessionId":"s","kind":"bg","status":"busy","entrypoint":"cli"}""")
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
        assertEquals(listOf(home.resolve("sessions/2025/01/01/rollout-2025-01-01T00-00-00-$id.jsonl")), logs)
        assertEquals(listOf(id, id), listOf(codex.sessionOf(logs[0], work), codex.sessionOf(logs[0].toRealPath(), work)))
    }
}
