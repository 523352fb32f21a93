package com.altatix.agentreplay

import app.replay.BlobStore
import app.replay.DiffPatchBuilder
import app.replay.ReplayAgent
import app.replay.ReplayClient
import app.replay.ReplayStore
import app.replay.StepStore
import com.altatix.agentreplay.source.SessionDriver
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.agentreplay.store.StoredVersion
import com.altatix.client.response.ReplayStepResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class DefaultAgentReplay : ReplayClient {

    private val agents: List<ReplayAgent>
    private val recordingStore: ReplayStore
    private val blobStore: BlobStore
    private val rootProvider: () -> Path
    private val clock2: () -> Long

    private val executor: Executor
    private var started = false

    private class SessionState(val sessionId: String, val agent: ReplayAgent) {
        var lastSeen: Long = 0L
        // Calls that are still running in this session.
        val running: LinkedHashMap<String, Running> = LinkedHashMap()
        // Id of the session's current turn, if any.
        var title: String? = null
    }

    private fun findTracker(filePath: String): SessionState? {
        val now = clock2()
        val sessions = pendingSessions.values.filter {
            // A session stays a candidate while it has running calls or was seen within 20 000 ms.
            // For example, with now = 50 000 and lastSeen = 30 000 it is still kept, because the
            // bound is inclusive.
            it.running.isNotEmpty() || (now - it.lastSeen) <= 20_000
        }
        // A live call targeting exactly this file wins; else any in-flight command; else the
        // most recently active session
        return sessions.firstOrNull { s ->
            s.running.values.any { it.category == "edit" && it.path == filePath }
        } ?: sessions.firstOrNull { s ->
            s.running.values.any { it.category == "command" }
        } ?: sessions.maxByOrNull { it.lastSeen }
    }

    /** Reads `path` for recording; [Text.NotKept] when it is binary, unreadable or over [MAX_BYTES]. */
    private fun classifyFile(path: Path): Text {
        if (!Files.isRegularFile(path)) return Text.Gone
        // If the size cannot be read it counts as 0, so the size limit passes and the read below
        // decides.
        val size = runCatching { Files.size(path) }.getOrDefault(0L)
        if (size > MAX_BYTES) return Text.NotKept(size)
        val bytes = runCatching { Files.readAllBytes(path) }.getOrNull() ?: return Text.NotKept(size)
        // Only the first 8000 bytes are scanned, and a single zero byte among them marks the file
        // as binary.
        val binary = bytes.take(8000).any { it == 0.toByte() }
        if (binary) return Text.NotKept(size)
        return Text.Kept(String(bytes, Charsets.UTF_8))
    }

    /**
     * Records one observed change to [path] as a new version of [recording], or folds it into the
     * latest version of that path when it repeats or completes it. Returns the updated recording.
     */
    private fun applyRecording(
        recording: StoredRecording,
        session: SessionState,
        path: String,
        at: Long,
        stepId: String?,
        read: Text?,
        provided: String?,
        patch: Boolean,
        baseline: () -> String?,
    ): StoredRecording {
        val last = recordingStore.findVersionAt(recording.id, path)
        val readText: String? = (read as? Text.Kept)?.text
        val afterHash = readText?.let { blobStore.storeBlob(it) }

        // Fill in place only when the latest version belongs to this same non-null step and its
        // after-content is still unknown.
        if (last != null && last.afterUnknown && last.stepId == stepId && stepId != null) {
            // The latest version of this step left its content unknown: fill it in place.
            if (read == null) {
                return recording
            } else if (read is Text.Kept) {
                val b = last.beforeHash?.let { blobStore.readBlob(it) }
                // Without a known before-text there is nothing to diff against, so the counts stay
                // 0 and 0.
                val (_, additions, deletions) = if (last.beforeKnown) {
                    DiffPatchBuilder.diffLines(b, read.text)
                } else {
                    Triple(emptyList(), 0, 0)
                }
                // A known but absent before-text means the file did not exist before this step, so
                // the version becomes an add.
                recordingStore.updateVersion(
                    last.copy(
                        kind = if (last.beforeKnown && b == null) "add" else "update",
                        afterHash = afterHash,
                        additions = additions,
                        deletions = deletions
                    )
                )
                return recording
            }
        }
        if (last != null && (
                (read == Text.Gone && last.kind == "delete") ||
                    (afterHash != null && last.afterHash == afterHash) ||
                    (read == null && last.afterUnknown && last.stepId == stepId)
                )
        ) {
            // Nothing new since the latest version; at most attach the step to it, or adopt the
            // provided before-text when that version has none.
            val adoptZeroNet = !last.beforeKnown && patch
            if ((last.stepId == null && stepId != null) || adoptZeroNet) {
                // An existing step owner is kept; the new step is attached only when the version
                // has none.
                val owner = last.stepId ?: stepId
                var rolled = last.copy(stepId = owner)
                if (adoptZeroNet) {
                    val readKept = read as? Text.Kept
                    val (_, additions, deletions) = DiffPatchBuilder.diffLines(provided, readKept?.text)
                    val before = provided?.let { blobStore.storeBlob(it) }
                    rolled = rolled.copy(
                        beforeKnown = true,
                        beforeHash = before,
                        kind = when {
                            last.kind == "delete" -> "delete"
                            provided == null -> "add"
                            else -> "update"
                        },
                        additions = additions,
                        deletions = deletions
                    )
                }
                recordingStore.updateVersion(rolled)
            }
            return recording
        }

        // The content before this change: the latest version's, else the provided text for a
        // patch, else the baseline.
        val base: String?
        val beforePromised: Boolean
        if (last != null) {
            val previous = last.afterHash?.let { blobStore.readBlob(it) }
            base = previous
            // After a delete the file is known to be absent. Otherwise the before-text is known
            // only if the latest version stored its after-content.
            beforePromised = last.kind == "delete" || last.afterHash != null
        } else {
            when {
                patch -> {
                    base = provided
                    beforePromised = true
                }
                else -> {
                    val label = baseline()
                    base = label
                    beforePromised = label != null
                }
            }
        }
        if (last == null && read == Text.Gone && beforePromised && base == null) return recording // never recorded and already gone
        val kind = when {
            read == Text.Gone -> "delete"
            // A known before-state with no content means the file did not exist, so this change
            // adds it.
            beforePromised && base == null -> "add"
            else -> "update"
        }
        val afterText = readText
        // Line counts are computed only when both sides are meaningful. An unread or not-kept body
        // gives 0 and 0, while a file that is gone diffs against null.
        val (additions, deletions) = if (beforePromised && read != null && read !is Text.NotKept) {
            DiffPatchBuilder.diffLines(base, afterText).let { (_, add, del) -> add to del }
        } else {
            0 to 0
        }
        // Callers must use the returned recording. Reusing the old one would repeat this sequence
        // number.
        val seq = recording.lastSeq + 1
        val beforeHash = base?.let { blobStore.storeBlob(it) }
        recordingStore.insertVersion(
            StoredVersion(
                archive = recording.id,
                seq = seq,
                at = at,
                path = path,
                kind = kind,
                stepId = stepId,
                beforeHash = beforeHash,
                beforeKnown = beforePromised,
                afterHash = afterHash,
                bodyUnavailable = (read as? Text.NotKept)?.size,
                additions = additions,
                deletions = deletions,
            )
        )

        // Extend the session's current turn to cover the new version.
        session.title?.let { title ->
            recordingStore.findTurn(recording.id, title)?.let { existing ->
                recordingStore.saveTurn(existing.copy(lastSeq = maxOf(existing.lastSeq, seq)))
            }
        }
        // updatedAt never moves backwards when versions arrive out of time order.
        return recording.copy(
            lastSeq = seq,
            updatedAt = maxOf(recording.updatedAt, at)
        )
    }

    private fun refreshFolder(force: Boolean) {
        val now = clock2()
        // Collapse a burst of events into one delayed pass.
        if (!force && now - lastCheck < DEBOUNCE) {
            if (!paused) {
                paused = true
                scope.launch {
                    delay(DEBOUNCE)
                    // The delayed pass runs through the work queue and is forced, so it bypasses
                    // this check.
                    workQueue.trySend(Work.Callback {
                        paused = false
                        refreshFolder(true)
                    })
                }
            }
            return
        }
        // Only passes that actually run move the debounce window.
        lastCheck = now

        if (force) {
            refreshWatchers()
        }
        // An agent whose driver lookup throws contributes an empty map instead of aborting the
        // whole pass.
        val drivers = agents.associate { agent ->
            agent.id to runCatching { agent.sessionDrivers() }.getOrElse { emptyMap() }
        }

        updateDrivers(drivers)

        // Mark recordings as ended once their coding session has no driver any more.
        for (session in pendingSessions.values) {
            // Only sessions that already have a cached step receive an end marker.
            if (stepCache.contains(session.sessionId)) {
                val recording = recordingStore.findRecording(session.sessionId) ?: continue
                if (findDriver(recording.agent, recording.sessionId) == null) {
                    stepCache.put(session.sessionId, replayEnd("ended"))
                }
            }
        }

        publishRecordings()
    }

    /** The driver for `sessionId` under `agentId` from the cached map, or `null` if unknown. */
    private fun findDriver(agentId: String, sessionId: String): SessionDriver? {
        return seenState.get().drivers[agentId]?.get(sessionId)
    }

    /** The driver's reported `where`, else the cached one for this session, else the only distinct one of [wheres], else `terminal`. */
    private fun resolveWhere(driver: SessionDriver, sessionId: String, wheres: Collection<String>): String {
        // For example, wheres ["ide", "ide"] resolves to "ide", while ["ide", "cli"] falls through
        // to "terminal".
        return driver.where
            ?: cache[sessionId]
            ?: wheres.distinct().singleOrNull() ?: "terminal"
    }

    private val seenState = AtomicReference(Seen())
    private val pendingSessions = HashMap<String, SessionState>()

    private val recordingCache = AtomicReference<Map<String, StoredRecording>>(emptyMap())
    private val stepCache: StepStore<ReplayStepResponse>
    private val scope: CoroutineScope

    private var paused = false
    private var lastCheck = 0L

    private val cache = ConcurrentHashMap<String, String>()

    private val handoverFlow = MutableSharedFlow<ReplayHandover>(extraBufferCapacity = 1)

    private var stopped = false

    companion object {
        // Minimum gap between refresh passes; a refresh inside it is postponed by this long.
        private const val DEBOUNCE = 1000L
        // Largest file whose content is recorded; larger files are kept by size only.
        private const val MAX_BYTES = 4 * 1024 * 1024
    }
}
