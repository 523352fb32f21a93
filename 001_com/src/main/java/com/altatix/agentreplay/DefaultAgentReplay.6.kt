package com.altatix.agentreplay

import com.altatix.agentreplay.source.SessionDriver
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.client.request.ReplaySettingsRequest
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplaySetupResponse
import com.altatix.client.response.ReplayStepResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import replay.AgentReplay
import app.replay.BlobStore
import replay.IndexStore
import app.replay.RecordingStore
import app.replay.ReplayAgent
import app.replay.StepStore

class DefaultAgentReplay(
    private val rootProvider: () -> Path?,
    private val recordingStore: RecordingStore,
    private val blobStore: BlobStore,
    private val indexStore: IndexStore,
    private val agents: List<ReplayAgent>,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
    private val retentionDays: Int,
    private val activeCheck: () -> Boolean,
) : AgentReplay {
    private val watchers = HashMap<Path, Watch>()
    private val cache = ConcurrentHashMap<String, String>()
    private val pendingSessions = HashMap<String, SessionState>()
    /**
     * Starts with no folder seen and recording off.
     */
    private val seenState = AtomicReference(Seen(null, false))
    private val recordingsById = AtomicReference<Map<String, StoredRecording>>(emptyMap())
    private val stepStore = StepStore<ReplayStepResponse>()

    @Volatile
    private var agentTabResolver: (String, String) -> String? = { _, _ -> null }
    private var closed = false

    /**
     * Returns the sum of deleteRecording results, so ids that are not stored add nothing. Live
     * step streams get an "ended" event before their recording is deleted.
     */
    private fun removeSessions(ids: List<String>): Int {
        val removedIds = ids.toSet()
        var removed = 0
        ids.forEach { id ->
            if (stepStore.isActive(id)) {
                stepStore.publish(id, replayEnd("ended"))
            }
            removed += recordingStore.deleteRecording(id)
            indexStore.delete(id)
            pendingSessions.remove(id)
            cache.remove(id)
        }
        // Watchers are dropped in one pass once every id is processed, and attributions are
        // rebuilt once for the whole batch.
        watchers.entries.removeIf { entry -> entry.value.recordingId in removedIds }
        rebuildAttributions()
        return removed
    }

    override suspend fun getSetup(): ReplaySetupResponse = runInterruptibleIO { buildSetupResponse(this) }

    /**
     * The settings are applied before the returned setup is read, so the response reflects them.
     */
    override suspend fun configureSetup(request: ReplaySettingsRequest): ReplaySetupResponse {
        sendAndAwait { applySettings(this, request) }
        return getSetup()
    }

    // Scans each agent's session files under the root changed within the retention window and
    // records the ones not yet known.
    private fun discoverRecordings(root: Path) {
        // The Int is widened to Long before multiplying. For example, 7 days gives 7 × 86_400_000
        // = 604_800_000 ms.
        val cutoff = wallClock() - retentionDays * 86_400_000L
        for (agent in agents) {
            // A failing listing counts as no files for that agent, so one agent's error does not
            // stop the others.
            val files = runCatching { agent.listPathsSince(root, cutoff) }.getOrDefault(emptyList())
            for (file in files) {
                val sessionId = agent.diffPaths(file, root) ?: continue
                // An unreadable size counts as 0. Together with maxOf below, readBytes never
                // shrinks.
                val size = runCatching { Files.size(file) }.getOrDefault(0L)
                val existing = recordingStore.findRecordingBySession(agent.id, sessionId)
                if (existing == null) {
                    // One timestamp is shared by startedAt, updatedAt and discoveredAt.
                    val now = wallClock()
                    recordingStore.insertRecording(
                        StoredRecording(
                            id = UUID.randomUUID().toString(),
                            folder = root.toString(),
                            agent = agent.id,
                            sessionId = sessionId,
                            filePath = file.toString(),
                            title = agent.name + " session",
                            agentVersion = null,
                            startedAt = now,
                            updatedAt = now,
                            readBytes = size,
                            discoveredAt = now,
                        ),
                    )
                } else if (watchers.values.none { it.recordingId == existing.id }) {
                    // Recordings that a watcher currently follows are left untouched.
                    recordingStore.updateRecording(existing.copy(readBytes = maxOf(existing.readBytes, size)))
                }
            }
        }
    }

    override suspend fun setRecordingHidden(id: String, hidden: Boolean): ReplayRecordingResponse =
        sendAndAwait { updateRecording(this, id, hidden) }

    // Drops recordings past the retention window; the blob store is swept only when something was removed.
    private fun pruneExpired() {
        val cutoff = wallClock() - retentionDays * 86_400_000L
        val expired = recordingStore.findOlderThan(cutoff)
        // The early return also skips the blob sweep.
        if (expired.isEmpty()) {
            return
        }
        removeSessions(expired.map(StoredRecording::id))
        // The sweep runs after deletion, so blobs referenced only by expired recordings are no
        // longer counted as referenced.
        blobStore.sweep(recordingStore.referencedBlobs())
    }

    private fun toRecordingResponses(recordings: List<StoredRecording>): List<ReplayRecordingResponse> {
        // Version counts are fetched in one call for all ids. Ids missing from the result report
        // zeros.
        val counts = recordingStore.summarizeVersions(recordings.map(StoredRecording::id))
        return recordings.map { recording ->
            val agent = agents.firstOrNull { it.id == recording.agent }
            val driver = findDriver(recording.agent, recording.sessionId)
            val (versions, pending, conflicts) = counts[recording.id] ?: Triple(0, 0, 0)
            ReplayRecordingResponse(
                id = recording.id,
                agent = recording.agent,
                agentName = agent?.name ?: recording.agent,
                sessionId = recording.sessionId,
                title = recording.title,
                cwd = recording.cwd,
                branch = recording.branch,
                model = recording.model,
                agentVersion = recording.agentVersion,
                startedAt = recording.startedAt,
                updatedAt = maxOf(recording.updatedAt, recording.startedAt),
                status = if (driver != null) "live" else "ended",
                where = driver?.let { resolveWhere(it, recording.id, recording.places) },
                busy = driver?.busy ?: false,
                sessionStatus = driver?.status,
                pid = driver?.pid,
                runningSince = driver?.started,
                controllable = driver?.isInteractiveCli(recording, recording.places) ?: false,
                turns = recording.turns,
                steps = recording.steps,
                versions = versions,
                pendingVersions = pending,
                conflicts = conflicts,
                inputTokens = recording.inputTokens,
                outputTokens = recording.outputTokens,
                places = recording.places.sorted(),
                viewUrl = agent?.agentTab?.let { agentTabResolver(it, recording.sessionId) },
                starred = recording.starred,
                imported = recording.imported,
                lastSeq = recording.lastSeq,
                live = isLive(recording),
            )
        }
    }

    /**
     * activeCheck runs only after all the cheaper conditions hold.
     */
    private fun SessionDriver.isInteractiveCli(recording: StoredRecording, places: Collection<String>): Boolean =
        pid != null &&
            entrypoint == "cli" && kind == "interactive" &&
            resolveWhere(this, recording.id, places) == "terminal" && activeCheck()

    /**
     * For the currently watched folder the in-memory flag is used; every other id reads the stored
     * flags.
     */
    private fun isRecording(id: String): Boolean {
        val watched = seenState.get()
        return if (id == watched.folder?.toString()) watched.recordingOn else recordingStore.getFlags(id).first
    }

    // Returns the path only if it stays under root once links are resolved; trailing parts that
    // do not exist yet are re-attached to the nearest existing ancestor.
    private fun Path.resolveWithin(root: Path): Path? {
        val normalized = normalize()
        if (normalized.startsWith(root)) {
            return normalized
        }
        runCatching { normalized.toRealPath() }.getOrNull()?.let { real ->
            if (real.startsWith(root)) {
                return real
            }
        }
        var existing: Path? = normalized.parent
        // Names are added at the front while walking up, so the tail stays in order from ancestor
        // to leaf. For example, root/a/b/c with only root/a existing gives tail [b, c].
        val tail = ArrayDeque<Path>()
        normalized.fileName?.let { tail.addFirst(it) }
        while (existing != null) {
            val real = runCatching { existing!!.toRealPath() }.getOrNull()
            if (real != null) {
                var resolved = real
                tail.forEach { part -> resolved = resolved.resolve(part) }
                // Normalize again after re-attaching the tail so the prefix check sees the final
                // form.
                resolved = resolved.normalize()
                return if (resolved.startsWith(root)) resolved else null
            }
            existing?.fileName?.let { tail.addFirst(it) }
            existing = existing!!.parent
        }
        return null
    }

    private fun getRootFolder(): Path? {
        // Null when no root is configured or its real path cannot be resolved.
        val folder = rootProvider() ?: return null
        return runCatching { folder.toRealPath() }.getOrNull()
    }

    private class SessionState(val sessionId: String, val agent: ReplayAgent) {
        var lastSeen = 0L
        var title: String? = null
        val running = LinkedHashMap<String, Running>()
    }

}
