package com.altatix.agentreplay

import com.altatix.agentreplay.store.RecordingCursor
import com.altatix.agentreplay.store.RecordingFilter
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.client.response.ReplayAgentNameResponse
import com.altatix.client.response.ReplayDetailResponse
import com.altatix.client.response.ReplayFileResponse
import com.altatix.client.response.ReplayFileVersionResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayRecordingsPageResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.client.response.ReplayStepsResponse
import com.altatix.client.response.ReplayTurnResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import app.replay.BlobStore
import app.replay.RecordingStore
import app.replay.ReplayAgent
import app.replay.ReplayApiException
import app.replay.ReplayClient
import app.replay.ReplayStore
import app.replay.StepStore

public class DefaultAgentReplay : ReplayClient {

    private val recordingStore: RecordingStore
    private val blobStore: BlobStore
    private val replayStore: ReplayStore
    private val agents: List<ReplayAgent>
    private val monotonicClock: () -> Long
    private val clock: () -> Long
    private val retentionDays: Int

    private val workQueue: Channel<Work>

    private var folder: Path?
    private var started: Boolean
    private val fileTailJobs: HashMap<Path, TailState>

    // Recordings found in the terminal logs of the open folder, keyed by id.
    private val recordingCache: AtomicReference<Map<String, StoredRecording>>
    private var pausedState: Boolean
    private val _handovers: MutableSharedFlow<ReplayHandover>
    private val handovers: SharedFlow<ReplayHandover>
    private val stepStore: StepStore<ReplayStepResponse>
    private var compacting: Boolean

    private class AgentSession(val key: String, val agent: ReplayAgent) {
        var lastSeenAt: Long = 0L
        var activeId: String? = null
        val running: LinkedHashMap<String, Running> = LinkedHashMap()
    }

    private fun listTerminalRecordings(): List<ReplayRecordingResponse> {
        val folder = getRootFolder() ?: return emptyList()
        val workspace = folder.toString()

        val stored = recordingStore.listRecordings(
            workspace,
            RecordingFilter(),
            null,
            recordingIdsInWorkspace(workspace),
            200,
        ).filter { it.places.contains("terminal") }

        // The cutoff is in epoch milliseconds. With retentionDays = 30 it lies 30 × 86,400,000 =
        // 2,592,000,000 ms before now. The Long literal keeps the product from overflowing Int.
        val history = TerminalLogHistory.load(
            folder,
            agents,
            clock() - retentionDays * 86400000L,
        ) { agent, sessionId -> titleFor(agent.id, sessionId) }

        // The folder may have changed while the logs were read.
        if (getRootFolder() != folder) return emptyList()

        // The cache is replaced as a whole on each listing, so ids from an earlier folder drop
        // out. openRecording falls back to it for recordings that are not in the store.
        recordingCache.set(history.associateBy { it.id })

        // History entries are marked as not imported. Only ended recordings without an
        // agentSessionId are kept, newest first.
        return (toResponses(stored) + toResponses(history).map {
            it.copy(imported = false, fromTerminalHistory = true)
        })
            .filter { it.status == "ended" && it.agentSessionId == null }
            .sortedByDescending { it.updatedAt }
    }

    private fun listRecordings(
        limit: Int,
        cursorToken: String?,
        filter: RecordingFilter,
    ): ReplayRecordingsPageResponse {
        val folder = getRootFolder()
            ?: return ReplayRecordingsPageResponse(
                recordings = emptyList(),
                nextCursor = null,
                total = 0,
                agents = emptyList(),
            )

        val workspace = folder.toString()
        // Limits outside 1..200 are clamped, so 0 or a negative limit still yields one row.
        val pageSize = limit.coerceIn(1, 200)
        val cursor = RecordingCursor.decode(cursorToken)
        val ids = recordingIdsInWorkspace(workspace)

        // Only the first page carries the pinned recordings ahead of the paged ones.
        val pinned = if (cursor == null) {
            toResponses(recordingStore.listPinnedRecordings(workspace, filter, ids))
        } else {
            emptyList()
        }
        // One extra row is fetched only to learn whether another page exists. With limit 50, 51
        // rows are asked for, 50 are returned, and the 50th becomes the cursor.
        val responses = recordingStore.listRecordings(workspace, filter, cursor, ids, pageSize + 1)
        val pageRecs = responses.take(pageSize)
        val nextCursor = if (responses.size > pageSize) {
            val last = pageRecs.last()
            // The cursor holds the last shown row's updatedAt and id, so the next page resumes
            // right after it even when several rows share a timestamp.
            RecordingCursor(last.updatedAt, last.id).encode()
        } else {
            null
        }

        // Pinned rows come newest first, with ties broken by id, and always sit ahead of the paged
        // rows.
        val result = pinned.sortedWith(
            compareByDescending<ReplayRecordingResponse> { it.updatedAt }.thenBy { it.id },
        ) + toResponses(pageRecs)

        // total counts every match in the workspace for the filter, not just this page.
        return ReplayRecordingsPageResponse(
            recordings = result,
            nextCursor = nextCursor,
            total = recordingStore.countRecordingsMatching(workspace, filter),
            agents = recordingStore.listAgents(workspace).map { agentId ->
                ReplayAgentNameResponse(
                    id = agentId,
                    name = agents.firstOrNull { it.id == agentId }?.name ?: agentId,
                )
            },
        )
    }

    // Bulk delete matches filters across a folder, including older recordings outside the loaded pages.
    private fun deleteRecordings(filter: RecordingFilter): Int {
        val folder = folder ?: throw ReplayApiException(
            "REPLAY_NO_FOLDER",
            "Open a folder first: its recordings are what is deleted.",
        )

        // Unreferenced blobs are swept and listeners notified only when at least one recording was
        // removed.
        val removed = removeRecordings(recordingStore.listRecordingIdsMatching(folder.toString(), filter))
        if (removed > 0) {
            blobStore.deleteUnreferenced(recordingStore.listKnownHashes())
            publishRecordings()
        }
        return removed
    }

    private fun openRecording(id: String): ReplayRecordingResponse {
        val folder = folder ?: throwNotFound()

        val found = recordingStore.findRecording(id)
        // A recording found only in the terminal history cache is accepted too. Either way it must
        // belong to the open folder.
        val stored = (found ?: recordingCache.get()[id])
            ?.takeIf { it.workspace == folder.toString() }
            ?: throwNotFound()

        val agent = agents.firstOrNull { it.id == stored.agent } ?: throwNotFound()

        // The session lookup means a history entry for an already stored session reuses that
        // record instead of inserting a second one.
        val existing = found ?: recordingStore.findRecordingBySession(agent.id, stored.sessionId)

        // Existing recordings with content or a live session are reused as they are.
        if (existing != null &&
            (existing.turns > 0 || existing.steps > 0 || findDriver(agent.id, existing.sessionId) != null)
        ) {
            return enrichResponse(toResponses(listOf(existing)).first())
        }

        val source = Path.of(stored.source).toAbsolutePath().normalize()
        // A null from canResolve counts as a refusal, just like false.
        if (!Files.isRegularFile(source) || agent.canResolve(source, folder) != true) {
            throwNotFound()
        }

        // Any tail on this source is dropped because the import below restarts at offset 0.
        fileTailJobs.remove(source)

        // Old contents are cleared only when something was written (lastSeq > 0).
        if (existing != null && existing.lastSeq > 0L) {
            recordingStore.deleteRecordingContents(existing.id)
        }

        // If the file time cannot be read, the current time is used.
        val sourceMtime = runCatching {
            Files.getLastModifiedTime(source).toMillis()
        }.getOrDefault(clock())

        // Sequence and read offset are reset so the import rebuilds from the start. startedAt
        // never moves later than the source file's mtime.
        val updated = existing?.copy(
            startedAt = minOf(existing.startedAt, sourceMtime),
            endedAt = 0L,
            provisional = true,
            importFailed = false,
            pendingImport = true,
            lastSeq = 0L,
            readOffset = 0L,
            importAttempts = 1,
        ) ?: StoredRecording(
            id = UUID.randomUUID().toString(),
            workspace = folder.toString(),
            agent = agent.id,
            sessionId = stored.sessionId,
            source = source.toString(),
            title = stored.title,
            startedAt = stored.startedAt,
            endedAt = 0L,
            places = stored.places,
            provisional = true,
            pendingImport = true,
            updatedAt = clock(),
        )

        if (existing == null) {
            recordingStore.insertRecording(updated)
        } else {
            recordingStore.updateRecording(updated)
        }

        processPath(source, true, true)

        // When not started, pendingImport is cleared here once processPath has run.
        if (!started) {
            val imported = recordingStore.findRecording(updated.id)
            if (imported != null) {
                recordingStore.updateRecording(imported.copy(pendingImport = false))
            }
        }

        scheduleSync()
        return enrichResponse(
            toResponses(listOf(recordingStore.findRecording(updated.id) ?: throwNotFound())).first()
        )
    }

    private fun isLiveRecording(id: String): Boolean {
        val recording = recordingStore.findRecording(id) ?: return false
        return isLive(recording)
    }

    private fun stopTailingTask(recordingId: String) {
        stopTailing(recordingId)
    }

    private fun tailBelongsTo(recordingId: String, entry: Map.Entry<Path, TailState>): Boolean =
        entry.value.recordingId == recordingId

    private fun getRecording(id: String): ReplayDetailResponse {
        val recording = recordingStore.findRecording(id) ?: throwNotFound()

        val turns = recordingStore.listTurns(id).map { ReplayTurnResponse(it.id, it.prompt, it.place, it.at, it.endedAt, it.firstSeq, it.lastSeq) }

        val versions = recordingStore.listVersions(id).map { ReplayFileVersionResponse(it.seq, it.at, it.path, it.kind, it.stepId, it.added, it.removed, !it.beforeKnown, it.afterUnknown) }

        return ReplayDetailResponse(
            recording = toResponses(listOf(recording)).first(),
            turns = turns,
            versions = versions,
            lastSeq = recording.lastSeq,
        )
    }

    private fun getSteps(recordingId: String, limit: Int, cursor: Long): ReplayStepsResponse {
        recordingStore.findRecording(recordingId) ?: throwNotFound()

        // Limits are clamped to 1..1000. The next cursor is the seq of the last returned step.
        val pageSize = limit.coerceIn(1, 1000)
        val responses = recordingStore.listSteps(recordingId, cursor, pageSize + 1)
        val pageSteps = responses.take(pageSize)

        return ReplayStepsResponse(
            steps = pageSteps,
            nextCursor = if (responses.size > pageSize) pageSteps.last().seq else null,
        )
    }

    private fun getFile(id: String, path: String, seq: Long): ReplayFileResponse {
        val recording = recordingStore.findRecording(id) ?: throwNotFound()

        val version = recordingStore.findVersionAt(id, path, seq)
        if (version == null) {
            // No version up to `seq`: the content before the next change is the baseline,
            // and without a later change the file is read from the workspace.
            val afterVersion = recordingStore.findVersionAfter(id, path, seq)
            if (afterVersion == null) {
                return loadFile(recording.workspace, path, seq)
            }
            val beforeHash = afterVersion.beforeHash
            // Without a beforeHash on the later change, the baseline content is null.
            val baseline = beforeHash?.let(blobStore::readBlob)
            return ReplayFileResponse(
                path = path,
                version = seq,
                content = baseline,
                before = baseline,
                beforeKnown = afterVersion.beforeKnown,
                stepSeq = null,
            )
        }
        val afterHash = version.afterHash
        val after = afterHash?.let(blobStore::readBlob)
        val beforeHash = version.beforeHash
        val before = beforeHash?.let(blobStore::readBlob)

        // A delete, or a version with stored after-content, is reported with its before side
        // known.
        val beforeKnown = version.kind == "delete" || version.afterHash != null

        return ReplayFileResponse(
            path = path,
            version = seq,
            content = after,
            before = before,
            beforeKnown = beforeKnown,
            bytes = version.size,
            stepSeq = version.seq,
        )
    }

    private fun setPinned(id: String, pinned: Boolean): ReplayRecordingResponse {
        val recording = recordingStore.findRecording(id) ?: throwNotFound()

        // Only the pinned flag changes. updatedAt is kept, so the recording's position in paged
        // order stays the same.
        val updated = recording.copy(pinned = pinned)

        recordingStore.updateRecording(updated)

        return toResponses(listOf(updated)).first()
    }

    private fun listRecordingIds(recordingId: String): List<String> {
        if (recordingStore.findRecording(recordingId) == null) {
            throwNotFound()
        }

        return recordingStore.listDecisions(recordingId)
    }
}
