/*
 * Drives DefaultAgentReplay end to end. Agent logs are written under the folders named by
 * CLAUDE_CONFIG_DIR and CODEX_HOME, the replay is told of the change, and settle is awaited before
 * its query methods are checked. Each test gets a fresh data folder and a real project folder
 * handed to create through its folder lambda; start runs before every test and close after it. The
 * recorded helper switches recording on, writes a whole session under a random session id and
 * returns the id of the single recording made from it.
 */
package com.altatix.agentreplay

import com.altatix.agentreplay.source.ClaudeLogSource
import com.altatix.agentreplay.store.RecordingFilter
import com.altatix.client.request.ReplaySettingsRequest
import com.altatix.client.response.FileChangeResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The jobs of the replay core, through DefaultAgentReplay as `create` builds it. */
class AgentReplayTest {
    @TempDir lateinit var tmp: Path
    /**
     * The test run must set CLAUDE_CONFIG_DIR, since Path.of fails on a null string; session and
     * project logs are built under it.
     */
    private val claude = Path.of(System.getenv("CLAUDE_CONFIG_DIR"))
    /**
     * Named after this JVM's own pid, so the live test can present the test process itself as the
     * running agent.
     */
    private val pidFile = claude.resolve("sessions/${ProcessHandle.current().pid()}.json")
    private lateinit var project: Path
    private lateinit var replay: DefaultAgentReplay

    @BeforeEach
    fun open() {
        // Resolved to its real path so that the cwd written into the logs and the folder given to
        // create are the same string.
        project = Files.createDirectories(tmp.resolve("project")).toRealPath()
        replay = DefaultAgentReplay.create(tmp.resolve("data")) { project }
        replay.start()
    }

    @AfterEach
    fun close() {
        replay.close()
        // Only the live test writes this file, so a missing file is fine.
        Files.deleteIfExists(pidFile)
    }

    private fun at(second: Int) = "2026-12-16T08:00:%02dZ".format(second)

    /**
     * The extra text is spliced in just before "message", so callers must end it with a comma, as
     * the tool_result callers do.
     */
    private fun user(second: Int, content: String, extra: String = "") =
        """{"type":"user","cwd":"$project","entrypoint":"cli","timestamp":"${at(second)}","uuid":"u$second",$extra"message":{"role":"user","content":$content}}"""

    /**
     * Every assistant message reports 10 input and 5 output tokens; the three in session() add up
     * to the asserted 30 and 15.
     */
    private fun assistant(second: Int, content: String) =
        """{"type":"assistant","timestamp":"${at(second)}","uuid":"a$second","message":{"id":"m$second","model":"opus","content":[$content],"usage":{"input_tokens":10,"output_tokens":5}}}"""

    /** A prompt, a Bash call, an Edit of a.txt from "one" to "two", and a closing message. */
    private fun session(prompt: String = "Fix the bug") = listOf(
        user(1, "\"$prompt\""),
        assistant(2, """{"type":"tool_use","id":"b1","name":"Bash","input":{"command":"ls"}}"""),
        user(3, """[{"type":"tool_result","tool_use_id":"b1","content":"a.txt"}]""", """"toolUseResult":{"stdout":"a.txt"},"""),
        assistant(4, """{"type":"tool_use","id":"e1","name":"Edit","input":{"file_path":"$project/a.txt","old_string":"one","new_string":"two"}}"""),
        user(5, """[{"type":"tool_result","tool_use_id":"e1","content":"ok"}]""", """"toolUseResult":{"filePath":"$project/a.txt","originalFile":"one\n"},"""),
        assistant(6, """{"type":"text","text":"Done"}"""),
    )

    /**
     * The file sits under the project's slug with one newline per line. It is appended to by
     * default so a session can grow across calls, and logChanged then tells the replay of the
     * change directly.
     */
    private fun log(id: String, lines: List<String>, append: Boolean = true): Path {
        val file = claude.resolve("projects/${ClaudeLogSource.slug(project)}/$id.jsonl")
        Files.createDirectories(file.parent)
        val text = lines.joinToString("") { "$it\n" }
        if (append) Files.writeString(file, text, CREATE, APPEND) else Files.writeString(file, text)
        replay.logChanged(file)
        return file
    }

    /**
     * A fresh UUID keeps the sessions of several calls in one test apart. single fails if the
     * settled replay made no recording, or more than one, for that session.
     */
    private fun recorded(lines: List<String> = session()): String = runBlocking {
        replay.settings(ReplaySettingsRequest(recording = true))
        val id = UUID.randomUUID().toString()
        log(id, lines)
        replay.settle()
        replay.recordings()!!.recordings.single { it.sessionId == id }.id
    }

    @Test
    fun `a Claude Code session becomes a recording with its turn, steps and file version`() = runBlocking<Unit> {
        val id = recorded()
        val detail = replay.recording(id)!!
        assertEquals("Fix the bug", detail.recording.title)
        assertEquals(listOf("Fix the bug"), detail.turns.map { it.prompt })
        assertEquals(30L to 15L, detail.recording.inputTokens to detail.recording.outputTokens)
        val steps = replay.steps(id, 0)!!.steps.map { it.item }
        // The prompt and the closing text carry no category; the Bash call is "command" and the
        // Edit is "edit".
        assertEquals(listOf(null, "command", "edit", null), steps.map { it.category })
        val version = detail.files.single()
        assertEquals("a.txt", version.path)
        val file = replay.file(id, "a.txt", version.seq)!!
        // before comes from originalFile in the tool result and content from applying the edit to
        // it, so "one\n" becomes "two\n".
        assertEquals("one\n" to "two\n", file.before to file.content)
        // Asking for the previous seq returns the file as it stood before this version.
        assertEquals(file.before, replay.file(id, "a.txt", version.seq - 1)!!.content)
    }

    @Test
    fun `edits rebuilt from a Bash diff after a whole read, and a Write then an Edit, become versions`() = runBlocking<Unit> {
        fun call(second: Int, name: String, input: String) =
            assistant(second, """{"type":"tool_use","id":"t$second","name":"$name","input":$input}""")
        fun result(second: Int, info: String) =
            user(second + 1, """[{"type":"tool_result","tool_use_id":"t$second","content":"ok"}]""", """"toolUseResult":$info,""")
        val id = recorded(listOf(
            user(1, "\"fix it\""),
            call(2, "Read", """{"file_path":"$project/a.txt"}"""),
            result(2, """{"type":"text","file":{"filePath":"$project/a.txt","content":"one\ntwo\n","numLines":2,"startLine":1,"totalLines":2}}"""),
            call(4, "Bash", """{"command":"sed -i s/two/2/ a.txt"}"""),
            result(4, """{"stdout":"","bashEditDiff":[{"filePath":"$project/a.txt","structuredPatch":[{"oldStart":1,"oldLines":2,"newStart":1,"newLines":2,"lines":[" one","-two","+2"]}]}]}"""),
            call(6, "Write", """{"file_path":"$project/b.txt","content":"x\n"}"""),
            result(6, """{"type":"create","filePath":"$project/b.txt","content":"x\n"}"""),
            call(8, "Edit", """{"file_path":"$project/b.txt","old_string":"x","new_string":"y"}"""),
            result(8, """{"type":"update","filePath":"$project/b.txt","originalFile":"x\n"}"""),
        ))
        val files = replay.recording(id)!!.files
        assertEquals(listOf("a.txt", "b.txt", "b.txt"), files.map { it.path })
        val texts = files.map { replay.file(id, it.path, it.seq)!!.let { f -> f.before to f.content } }
        // The created file has no before text; the following Edit starts from the created content.
        assertEquals(listOf("one\ntwo\n" to "one\n2\n", null to "x\n", "x\n" to "y\n"), texts)
    }

    @Test
    fun `a live session is listed with its driver and its steps are followed and streamed`() = runBlocking<Unit> {
        val session = UUID.randomUUID().toString()
        Files.createDirectories(pidFile.parent)
        // A session file for this process with entrypoint "cli" is what makes the driver read as
        // "terminal".
        Files.writeString(pidFile, """{"pid":${ProcessHandle.current().pid()},"sessionId":"$session","entrypoint":"cli"}""")
        // An empty log creates the session's file before any step exists; driversChanged then
        // prompts the replay to read the session files again.
        log(session, emptyList())
        replay.driversChanged()
        replay.settle()
        val live = replay.live.value.single { it.sessionId == session }
        assertEquals("terminal", live.driver)
        assertEquals("terminal", replay.drivenFrom("claude", session))
        assertEquals(live.id, replay.recordingOf("claude", session))
        replay.settings(ReplaySettingsRequest(recording = true))
        // Followed from before its first step, as a live list's reader does.
        val followed = async(Dispatchers.IO) { replay.followSteps(live.id, 0).take(5).toList() }
        // Gives the follower time to subscribe before the session's lines are written.
        delay(500)
        log(session, session())
        replay.settle()
        val steps = withTimeout(10_000) { followed.await() }.map { it.second.item }
        // Tool items are mapped to their status and other items to their kind. The five are the
        // prompt, Bash running and done, and Edit running and done, so the closing text falls past
        // take(5).
        assertEquals(listOf("user", "running", "done", "running", "done"), steps.map { if (it.kind == "tool") it.status else it.kind })
        // Streaming after the fact yields the same five items that following produced live.
        assertEquals(steps, withTimeout(10_000) { replay.streamSteps(live.id, 0).take(5).toList() }.map { it.second.item })
    }

    @Test
    fun `a Codex rollout becomes a recording`() = runBlocking<Unit> {
        replay.settings(ReplaySettingsRequest(recording = true))
        val id = UUID.randomUUID().toString()
        // The rollout file sits in dated folders under CODEX_HOME, and its name ends with the
        // session id.
        val file = Path.of(System.getenv("CODEX_HOME"), "sessions/2026/12/16/rollout-2026-12-16T08-00-00-$id.jsonl")
        Files.createDirectories(file.parent)
        fun event(second: Int, payload: String) = """{"type":"event_msg","timestamp":"${at(second)}","payload":$payload}"""
        Files.write(file, listOf(
            """{"type":"session_meta","timestamp":"${at(0)}","payload":{"id":"$id","cwd":"$project","originator":"codex_cli_rs"}}""",
            event(1, """{"type":"task_started","turn_id":"t1"}"""),
            event(2, """{"type":"item_completed","turn_id":"t1","item":{"id":"i1","type":"UserMessage","content":[{"type":"text","text":"Add tests"}]}}"""),
            event(3, """{"type":"task_complete","turn_id":"t1"}"""),
        ))
        replay.logChanged(file)
        replay.settle()
        val recording = replay.recordings()!!.recordings.single { it.sessionId == id }
        // The agent comes from the rollout source, and the title from the first user message of
        // the turn.
        assertEquals("codex" to "Add tests", recording.agent to recording.title)
        assertEquals(listOf("Add tests"), replay.recording(recording.id)!!.turns.map { it.prompt })
    }

    @Test
    fun `settings switch recording per folder and the setup reports it`() = runBlocking<Unit> {
        // A new folder starts with recording off.
        assertEquals(false, replay.setup()!!.recording)
        val setup = replay.settings(ReplaySettingsRequest(recording = true, alwaysConnect = true))!!
        assertEquals(true to true, setup.recording to setup.alwaysConnect)
        assertEquals(project.toString(), setup.folder)
        assertTrue(setup.sources.any { it.id == ClaudeLogSource.ID })
    }

    @Test
    fun `a workspace change becomes a version of the session running an edit`() = runBlocking<Unit> {
        // take(4) stops after the Edit call, before its result, so an edit is still running when
        // the workspace file changes. The change is attributed to Claude Code and becomes that
        // recording's only version, holding the new text.
        val id = recorded(session().take(4))
        Files.writeString(project.resolve("a.txt"), "three\n")
        val now = System.currentTimeMillis()
        assertEquals("claude-code" to "Claude Code", replay.attribute("a.txt", now))
        replay.changed(listOf(FileChangeResponse(path = "a.txt", kind = "modified", at = now, directory = false)))
        replay.settle()
        val version = replay.recording(id)!!.files.single()
        assertEquals("three\n", replay.file(id, "a.txt", version.seq)!!.content)
    }

    @Test
    fun `recordings page by cursor, star, stop and resume`() = runBlocking<Unit> {
        val first = recorded(session("First"))
        val second = recorded(session("Second"))
        // A page of one, then the rest after its cursor. The ids are compared as a set because the
        // order of the two is not checked.
        val page = replay.recordings(limit = 1)!!
        val next = replay.recordings(after = page.nextCursor)!!.recordings
        assertEquals(setOf(first, second), (page.recordings + next).map { it.id }.toSet())
        // "Fir" matches part of the "First" title only.
        assertEquals(listOf(first), replay.recordings(RecordingFilter(words = "Fir"))!!.recordings.map { it.id })
        assertTrue(replay.star(first, true)!!.starred)
        // stop(true) switches recording off for that one recording, and stop(false) switches it
        // back on.
        assertTrue(!replay.stop(first, true)!!.recording)
        assertTrue(replay.stop(first, false)!!.recording)
    }

    @Test
    fun `delete, deleteMatching and clear remove recordings`() = runBlocking<Unit> {
        val first = recorded(session("First"))
        val second = recorded(session("Second"))
        val third = recorded(session("Third"))
        replay.delete(listOf(first))
        // deleteMatching returns how many recordings it removed.
        assertEquals(1, replay.deleteMatching(RecordingFilter(words = "Second")))
        assertEquals(listOf(third), replay.recordings()!!.recordings.map { it.id })
        // clear(false) removes the remaining recording as well, leaving none.
        assertEquals(0, replay.clear(false)!!.recordings)
        // A deleted id is refused with ReplayApiException, not returned as null.
        assertThrows<app.replay.ReplayApiException> { runBlocking { replay.recording(second) } }
    }

    @Test
    fun `terminal sessions are in the history and hand over their steps`() = runBlocking<Unit> {
        val id = recorded()
        val history = replay.terminalHistory()!!
        assertTrue(history.any { it.id == id })
        val handover = replay.handover(id)!!
        // The handover names the agent tab and carries the same step categories the recording
        // holds.
        assertEquals("claude", handover.agentTab)
        assertEquals(listOf(null, "command", "edit", null), handover.steps.map { it.category })
    }

    @Test
    fun `titles come from the first prompt line, cut to 80 characters, until the agent names it`() = runBlocking<Unit> {
        val long = "x".repeat(100)
        // Inside the JSON the escaped \n becomes a real newline, so the prompt opens with an empty
        // line. The title skips it and takes the 100 x's, cut to 79 characters plus an ellipsis,
        // 80 in all.
        val id = recorded(session("\\n$long\\nmore"))
        assertEquals("x".repeat(79) + "…", replay.recording(id)!!.recording.title)
        // An ai-title line arriving after the prompt replaces the title taken from the prompt.
        val named = recorded(session() + """{"type":"ai-title","aiTitle":"Named"}""")
        assertEquals("Named", replay.recording(named)!!.recording.title)
    }

    @Test
    fun `recordings past the retention are swept unless starred`() = runBlocking<Unit> {
        val starred = recorded()
        val old = recorded()
        replay.star(starred, true)
        // The replay is closed first, so the database can be opened directly and both recordings
        // aged to updatedAt 1.
        replay.close()
        app.replay.ReplayStore.open(tmp.resolve("data/replay.db")).use { store ->
            listOf(starred, old).forEach { store.updateRecording(store.findRecording(it)!!.copy(updatedAt = 1)) }
        }
        // Starting the replay again on the same data folder runs the retention sweep; settle waits
        // for it and for the log read that follows.
        replay = DefaultAgentReplay.create(tmp.resolve("data")) { project }
        replay.start()
        replay.settle()
        // The old one's log is still there and is read into a new recording.
        val ids = replay.recordings()!!.recordings.map { it.id }
        assertTrue(starred in ids && old !in ids)
    }

    @Test
    fun `a truncated log is read again from its start`() = runBlocking<Unit> {
        val id = recorded(session().take(1))
        val session = replay.recording(id)!!.recording.sessionId
        // Rewrites the file with one line that keeps uuid u1 but carries the prompt "A", so the
        // log is now shorter than what was already read.
        log(session, session("A").take(1), append = false)
        replay.settle()
        log(session, session("A").drop(1))
        replay.settle()
        // What the shorter log repeats is replayed, not recorded again; what follows it is new.
        val steps = replay.steps(id, 0)!!.steps.map { it.item }
        // The first step keeps "Fix the bug" because the repeated u1 line is not recorded again;
        // the appended lines become new steps.
        assertEquals(listOf("Fix the bug", "ls", "Edit a.txt", "Done"), steps.map { it.summary })
    }

    @Test
    fun `unknown recordings and a missing folder are refused`() = runBlocking<Unit> {
        val missing = assertThrows<app.replay.ReplayApiException> { runBlocking { replay.recording("nope") } }
        // Errors carry a code string that callers can check.
        assertEquals("REPLAY_NOT_FOUND", missing.code)
        replay.close()
        // The folder lambda points at a path that is never created.
        replay = DefaultAgentReplay.create(tmp.resolve("data2")) { tmp.resolve("gone") }
        replay.start()
        val noFolder = assertThrows<app.replay.ReplayApiException> { runBlocking { replay.settings(ReplaySettingsRequest(recording = true)) } }
        assertEquals("REPLAY_NO_FOLDER", noFolder.code)
        // With no folder, setup still answers but reports no folder.
        assertNull(replay.setup()!!.folder)
    }
}
