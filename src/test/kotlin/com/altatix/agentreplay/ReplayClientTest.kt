/*
 * Checks DefaultAgentReplay's client-facing calls against recordings written straight into its
 * database. seed opens ReplayStore at data/replay.db, writes recordings that each have one turn
 * "t1", and closes the store before the replay is created on the same data folder, so the replay
 * reads those rows. The replay helper creates the instance, with or without an AgentContext,
 * starts it, awaits configureSetup with default settings and runs the block inside runBlocking;
 * use closes the instance afterwards. The checks cover decisions, reading files, counting, hiding,
 * setup, storage paths, listing, deletion and importing a terminal-history session.
 */
package com.altatix.agentreplay

import app.replay.AgentContext
import app.replay.ReplayStore
import com.altatix.agentreplay.source.ClaudeLogSource
import com.altatix.agentreplay.store.RecordingFilter
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.agentreplay.store.StoredTurn
import com.altatix.client.request.ReplaySettingsRequest
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ReplayClientTest {
    @TempDir lateinit var dir: Path

    /**
     * Lazy because JUnit sets dir only after the instance is built; reading it in a plain
     * initializer would touch an unset lateinit.
     */
    private val ws by lazy { Files.createDirectories(dir.resolve("ws")).toRealPath() }
    private val data by lazy { dir.resolve("data") }

    // Stamped now, so the retention sweep of the first follow keeps it.
    private fun rec(id: String, agent: String, at: Long = System.currentTimeMillis()) =
        StoredRecording(id, ws.toString(), agent, "s-$id", dir.resolve("$id.jsonl").toString(), "t $id",
            startedAt = at, updatedAt = at, turns = 1, createdAt = at)

    /**
     * Each seeded recording gets turn "t1", which the decision and detail checks depend on.
     * Seeding twice adds to the same database.
     */
    private fun seed(vararg ids: String, agent: String = "claude") = ReplayStore.open(data.resolve("replay.db")).use { s ->
        ids.forEach { s.insertRecording(rec(it, agent)); s.saveTurn(StoredTurn(it, "t1", "p", "terminal", 1, null, 1, 1)) }
    }

    // Started, with the folder followed: the settings call waits behind the first follow.
    private fun <T> replay(context: AgentContext? = null, block: suspend (DefaultAgentReplay) -> T): T =
        (if (context == null) DefaultAgentReplay.create(data) { ws } else DefaultAgentReplay.create(data, context) { ws }).use { r ->
            r.start()
            runBlocking { r.configureSetup(ReplaySettingsRequest()); block(r) }
        }

    @Test fun decisionsAreRecordedListedRefusedAndCleared() {
        seed("r")
        replay { r ->
            assertEquals("reviewed", r.recordDecision("r", "t1", "reviewed", "fine").state)
            r.recordDecision("r", "t1", "follow-up", "again")
            assertEquals(listOf("follow-up" to "again"), r.listDecisions("r").map { it.state to it.note })
            // An unrecognized state and an unknown turn are both refused.
            assertFails { r.recordDecision("r", "t1", "maybe", "") }
            assertFails { r.recordDecision("r", "gone", "reviewed", "") }
            r.clearRecordings()
            // After clearRecordings the recording itself is gone, so listing its decisions fails.
            assertFails { r.listDecisions("r") }
        }
    }

    @Test fun downloadFileReadsInsideTheFolderOnly() {
        seed("r")
        Files.writeString(ws.resolve("a.txt"), "hello")
        val secret = Files.writeString(dir.resolve("secret.txt"), "no")
        // The link sits inside the folder but points at a file outside it.
        Files.createSymbolicLink(ws.resolve("link.txt"), secret)
        replay { r ->
            assertEquals("hello", r.downloadFile("r", "a.txt", 0).content)
            // Both a ".." path and the outside link give null content rather than the secret
            // file's text.
            assertNull(r.downloadFile("r", "../secret.txt", 0).content)
            assertNull(r.downloadFile("r", "link.txt", 0).content)
        }
    }

    @Test fun countRecordingsWithAFilter() {
        seed("a", "b")
        seed("c", agent = "codex")
        replay { r ->
            assertEquals(2, r.countRecordings(RecordingFilter(agent = "claude")))
            assertEquals(3, r.countRecordings(RecordingFilter()))
        }
    }

    @Test fun setRecordingHiddenBothWays() {
        seed("r")
        replay { r ->
            assertFalse(r.setRecordingHidden("r", true).recording)
            assertTrue(r.setRecordingHidden("r", false).recording)
            assertFails { r.setRecordingHidden("none", true) }
        }
    }

    @Test fun updateSetupSwitchesRecording() = replay { r ->
        assertTrue(r.updateSetup(true).recording)
        assertTrue(r.getSetup().recording)
        assertFalse(r.updateSetup(false).recording)
        assertEquals(ws.toString(), r.getSetup().folder)
    }

    @Test fun storagePathsFollowTheLayoutCreateUses() = replay { r ->
        assertEquals(data.resolve("replay.db").toString(), r.resolveStoragePath(data.toString(), "replay.db"))
        assertEquals(data.resolve("replay/blobs").toString(), r.resolveCachePath(data.toString(), "blobs"))
    }

    @Test fun savedListedDetailedAndDeleted() {
        seed("a", "b")
        replay { r ->
            assertTrue(r.setRecordingSaved("a", true).starred)
            assertEquals(listOf("a", "b"), r.listRecordingsPage().recordings.map { it.id }.sorted())
            assertEquals(listOf("t1"), r.getRecordingDetail("a").turns.map { it.turn })
            // Nothing was seeded as steps, so the list is empty.
            assertEquals(emptyList(), r.listSteps("a", 0, 10).steps)
            // The unknown id "none" does not stop "a" from being deleted.
            r.deleteRecordings(listOf("a", "none"))
            assertEquals(1, r.countRecordings(RecordingFilter()))
            assertFails { r.getRecordingDetail("a") }
        }
    }

    // Through the second create form, whose sources SourceFactory gives.
    @Test fun getRecordingImportsATerminalHistoryRow() {
        // The log is written under the project slug of ws and stamped now, and no recording is
        // seeded. The session therefore appears only as a terminal-history row until getRecording
        // imports it.
        val projects = Path.of(System.getenv("CLAUDE_CONFIG_DIR")).resolve("projects")
        val log = Files.createDirectories(projects.resolve(ClaudeLogSource.slug(ws))).resolve("s1.jsonl")
        Files.writeString(log, """{"type":"user","sessionId":"s1","cwd":"$ws","timestamp":"${Instant.now()}",""" +
            """"uuid":"u1","entrypoint":"cli","message":{"role":"user","content":"fix the bug"}}""" + "\n")
        replay(AgentContext()) { r ->
            val row = r.listAllRecordings().single()
            assertTrue(row.fromTerminalHistory)
            val opened = r.getRecording(row.id)
            // The import keeps session id s1 and counts the one user prompt as one turn.
            assertEquals("s1" to 1, opened.sessionId to opened.turns)
            assertEquals(listOf("fix the bug"), r.getRecordingDetail(opened.id).turns.map { it.prompt })
            assertEquals(listOf("fix the bug"), r.requestHandover(opened.id).steps.map { it.summary })
            // A terminal-history id with no matching session fails.
            assertFails { r.getRecording("terminal-history-none") }
        }
    }
}
