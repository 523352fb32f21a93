/*
 * Tests the storage layer directly: ReplayStore for recordings, turns, steps, versions and
 * decisions, then BlobStore and RecordingStore for content kept in files. Each test opens its own
 * store through the store helper and closes it with use, so tests share no state beyond their own
 * temporary directory. The rec, ver and turn helpers fix every constructor argument except the few
 * a check varies. Results are read back through list, find and count calls to check ordering,
 * paging, filtering, replacement on a repeated key, and deletion of a recording's dependent rows.
 */
package app.replay

import com.altatix.agentreplay.store.RecordingCursor
import com.altatix.agentreplay.store.RecordingFilter
import com.altatix.agentreplay.store.StoredDecision
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.agentreplay.store.StoredTurn
import com.altatix.agentreplay.store.StoredVersion
import com.altatix.client.response.AgentItemResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class StorageTest {
    @TempDir lateinit var dir: Path

    /**
     * The db folder is never created beforehand, so this helper also depends on open accepting a
     * path whose parent is missing.
     */
    private fun store() = ReplayStore.open(dir.resolve("db/replay.db"))

    /**
     * Session id "s-" plus the id is what findRecordingBySession later looks up; startedAt,
     * updatedAt and createdAt all take the same value, which is the time the paging checks sort
     * on.
     */
    private fun rec(id: String, agent: String, title: String, at: Long, turns: Int = 1, ws: String = "w") =
        StoredRecording(id, ws, agent, "s-$id", "/log/$id", title, startedAt = at, updatedAt = at, turns = turns, createdAt = at)

    /**
     * seq fills two arguments and names the hash, so versions built here differ only in recording,
     * sequence and path.
     */
    private fun ver(r: String, seq: Long, path: String) =
        StoredVersion(r, seq, seq, path, "edit", null, null, false, "h$seq", 1, 1, 0)

    /**
     * The prompt defaults to the turn id, and first fills three time arguments, so listTurns can
     * be checked by id, prompt and order.
     */
    private fun turn(r: String, id: String, first: Long, prompt: String = id) = StoredTurn(r, id, prompt, "p", first, null, first, first)

    /**
     * Five recordings: r5 lives in workspace "other" and never shows up in "w". r4 has no turns
     * and no versions and is left out of every list and count. r3 also has no turns but is kept
     * because it gets a version.
     */
    @Test fun recordingsPageByCursorAndFilter() = store().use { s ->
        s.insertRecording(rec("r1", "claude", "fix login bug", 10))
        s.insertRecording(rec("r2", "codex", "add 50% tests", 20))
        s.insertRecording(rec("r3", "claude", "only files", 20, turns = 0))
        s.insertVersion(ver("r3", 1, "a.kt"))
        s.insertRecording(rec("r4", "claude", "nothing yet", 30, turns = 0))
        s.insertRecording(rec("r5", "claude", "elsewhere", 40, ws = "other"))
        // Lists workspace "w" with an empty fourth argument and returns only the ids.
        fun ids(f: RecordingFilter = RecordingFilter(), c: RecordingCursor? = null, limit: Int = 10) =
            s.listRecordings("w", f, c, emptyList(), limit).map { it.id }
        // Newest first. r2 and r3 share time 20 and r3 comes first, so ties fall back to id in
        // descending order; the limit of 2 cuts r1 off.
        assertEquals(listOf("r3", "r2"), ids(limit = 2))
        // The cursor (20, "r2") resumes strictly after r2 in that order. Only r1 at time 10 is
        // left, and r3, which sorted before r2, is not repeated.
        assertEquals(listOf("r1"), ids(c = RecordingCursor(20, "r2")))
        assertEquals(listOf("r2"), ids(RecordingFilter(agent = "codex")))
        // The words match inside a title: " login " occurs in "fix login bug" and in no other
        // title.
        assertEquals(listOf("r1"), ids(RecordingFilter(words = " login ")))
        // A percent sign counts as a literal character rather than a wildcard matching every
        // title, so only "add 50% tests" is returned.
        assertEquals(listOf("r2"), ids(RecordingFilter(words = "%")))
        // The count follows the same rules as the list without a limit: r1, r2 and r3.
        assertEquals(3, s.countRecordingsMatching("w", RecordingFilter()))
        // Agents come back distinct and sorted, from rows of "w" only.
        assertEquals(listOf("claude", "codex"), s.listAgents("w"))
        // This lookup is by agent and session id and takes no workspace.
        assertEquals("s-r2", s.findRecordingBySession("codex", "s-r2")?.sessionId)
    }

    @Test fun turnsStepsAndVersionsKeepTheirOrder() = store().use { s ->
        s.insertRecording(rec("r", "claude", "t", 1))
        // saveTurn replaces on a repeated recording and turn id, so saving t1 a second time leaves
        // one t1 carrying "again". listTurns orders by the first-time argument, putting t1 (1)
        // before t2 (5) despite the insertion order.
        s.saveTurn(turn("r", "t2", 5))
        s.saveTurn(turn("r", "t1", 1))
        s.saveTurn(turn("r", "t1", 1, prompt = "again"))
        assertEquals(listOf("t1" to "again", "t2" to "t2"), s.listTurns("r").map { it.id to it.prompt })
        fun item(id: String, text: String) = AgentItemResponse(id, "t1", "message", summary = text, startedAt = 1)
        // Steps are keyed by item id. Saving "b" again at seq 9 replaces its summary but keeps its
        // first seq of 2, as the next check shows.
        s.saveStep("r", 2, item("b", "two"))
        s.saveStep("r", 1, item("a", "one"))
        s.saveStep("r", 9, item("b", "two!"))
        assertEquals(listOf(1L to "one", 2L to "two!"), s.listSteps("r", 0, 10).map { it.seq to it.item.summary })
        // A start of 1 drops the step at seq 1 and keeps seq 2.
        assertEquals(listOf(2L), s.listSteps("r", 1, 10).map { it.seq })
        assertEquals(2L, s.findStepSeq("r", "b"))
        // Inserted out of order (7, 3, 5), yet listVersions returns them by ascending seq.
        for ((seq, path) in listOf(7L to "a.kt", 3L to "a.kt", 5L to "b.kt")) s.insertVersion(ver("r", seq, path))
        assertEquals(listOf(3L, 5L, 7L), s.listVersions("r").map { it.seq })
        // The newest a.kt version not later than 6 is 3; 7 is past the bound, and 5 belongs to
        // b.kt. With no bound the result is 7, and below 3 there is none.
        assertEquals(3L, s.findVersionAt("r", "a.kt", 6)?.seq)
        assertEquals(7L, s.findVersionAt("r", "a.kt")?.seq)
        assertNull(s.findVersionAt("r", "a.kt", 2))
        // The next a.kt version strictly after 3 is 7, and nothing follows 7.
        assertEquals(7L, s.findVersionAfter("r", "a.kt", 3)?.seq)
        assertNull(s.findVersionAfter("r", "a.kt", 7))
    }

    @Test fun decisionsAndDeletingARecording() = store().use { s ->
        for (r in listOf("r", "keep")) {
            s.insertRecording(rec(r, "claude", "t", 1))
            s.saveTurn(turn(r, "t1", 1))
            s.saveStep(r, 1, AgentItemResponse("i", "t1", "message", startedAt = 1))
            s.insertVersion(ver(r, 1, "a.kt"))
            s.saveDecision(StoredDecision(r, "t1", "accepted", "", 1, 1))
        }
        // A second decision for the same turn replaces the first. A decision for t2 is stored even
        // though no turn t2 was saved.
        s.saveDecision(StoredDecision("r", "t1", "rejected", "no", 2, 2))
        s.saveDecision(StoredDecision("r", "t2", "accepted", "", 2, 2))
        // Sorted before comparing, because listDecisions's order is not part of the check.
        assertEquals(listOf("t1" to "rejected", "t2" to "accepted"), s.listDecisions("r").map { it.turnId to it.state }.sortedBy { it.first })
        assertEquals(1, s.deleteDecision("r", "t2"))
        // Deleting a recording returns 1 and also removes its turns, steps, versions and
        // decisions, as the next two checks show.
        assertEquals(1, s.deleteRecording("r"))
        assertNull(s.findRecording("r"))
        assertTrue(s.listTurns("r").isEmpty() && s.listSteps("r", 0, 9).isEmpty())
        assertTrue(s.listVersions("r").isEmpty() && s.listDecisions("r").isEmpty())
        val kept = listOf(s.listTurns("keep"), s.listSteps("keep", 0, 9), s.listVersions("keep"), s.listDecisions("keep"))
        assertEquals(listOf(1, 1, 1, 1), kept.map { it.size })
    }

    @Test fun blobsAndRawLogsRoundTripAndRefuseBadKeys() {
        val blobs = BlobStore(dir.resolve("blobs"))
        // The key is the SHA-256 hex of the UTF-8 bytes. The accented character makes the check
        // depend on that encoding, and storing the same text again returns the same key.
        val key = blobs.storeBlob("héllo\n")
        assertEquals(BlobStore.sha256Hex("héllo\n".toByteArray()), key)
        assertEquals(key, blobs.storeBlob("héllo\n"))
        assertEquals("héllo\n", blobs.readBlob(key))
        val other = blobs.storeBlob("other")
        // Keys that try to leave the blob folder, or that have the wrong shape, read as null
        // instead of throwing.
        for (bad in listOf("../x", "z", "ab/../../cd")) assertNull(blobs.readBlob(bad))
        // A 64-character key that was never stored also reads as null.
        assertNull(blobs.readBlob("0".repeat(64)))
        // Blobs whose keys are not in the given set are removed and counted; here that is only
        // "other".
        assertEquals(1, blobs.deleteUnreferenced(setOf(key)))
        assertNull(blobs.readBlob(other))
        assertEquals("héllo\n", blobs.readBlob(key))

        val logs = RecordingStore(dir.resolve("logs"))
        // Reading an id that was never written gives an empty list, not an error.
        assertTrue(logs.readLines("r1").isEmpty())
        logs.appendLines("r1", listOf("{\"a\":1}", "{\"b\":2}"))
        logs.appendLines("r1", listOf("{\"c\":3}"))
        assertEquals(listOf("{\"a\":1}", "{\"b\":2}", "{\"c\":3}"), logs.readLines("r1"))
        // Ids containing a slash, a backslash, two dots, or only a blank are refused with
        // IllegalArgumentException.
        for (bad in listOf("a/b", "..", "x..y", "a\\b", " ")) {
            assertFailsWith<IllegalArgumentException> { logs.appendLines(bad, listOf("x")) }
        }
        logs.delete("r1")
        assertTrue(logs.readLines("r1").isEmpty())
        // After delete the logs folder holds no entries at all, so the refused appends above
        // created nothing either.
        assertTrue(Files.list(dir.resolve("logs")).use { it.count() } == 0L)
    }
}
