package com.altatix.agentreplay

import com.altatix.agentreplay.reader.ReplayRead
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.agentreplay.store.StoredTurn
import com.altatix.agentreplay.store.StoredVersion
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.FileChangeResponse
import com.altatix.client.response.ReplayStepResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min
import app.replay.BlobStore
import app.replay.DiffPatchBuilder
import app.replay.RecordingStore
import app.replay.ReplayAgent
import app.replay.ReplayClient
import app.replay.ReplayStore

class DefaultAgentReplay(
    private val rootProvider: () -> Path,
    private val recordingStore: ReplayStore,
    private val blobStore: BlobStore,
    private val indexStore: RecordingStore,
    private val ticker: () -> Long,
    private val clock: () -> Long,
    private val executor: Executor,
) : ReplayClient {

    private var folder: Path? = null
    private var active = false
    private val watched = HashSet<Path>()
    private val recording = HashMap<Path, Recording>()
    private val cache = ConcurrentHashMap<String, String>()
    private val recordingCache = AtomicReference<Map<String, StoredRecording>>()

    /** One recording that is currently followed: its agent, the current turn and the tool calls still running. */
    private class Session(
        val recordingId: String,
        val agent: ReplayAgent,
    ) {
        var left = 0L
        var turnId: String? = null
        val running = LinkedHashMap<String, Running>()
    }

    /** Moves [rec] to where its tail has read and stores that position and the last sequence on the row. */
    private fun advanceRecording(rec: Recording, stored: StoredRecording): StoredRecording {
        rec.position = rec.tail.position
        val position = rec.tail.position
        // lastSeq never moves backwards: it takes the larger of the stored value and rec.endedAt.
        val seq = max(stored.lastSeq, rec.endedAt)
        return stored.copy(
            updatedAt = max(stored.updatedAt, clock()),
            readBytes = position,
            lastSeq = seq,
        )
    }

    /**
     * A stopped recording is never live. Otherwise it is live when it started itself or its
     * workspace is being recorded.
     */
    private fun isLive(stored: StoredRecording): Boolean =
        !stored.stopped && (stored.started || isRecording(stored.workspace))

    /** Starts following [transcript] when [agent] says it belongs to [root]; creates the stored recording if there is none yet. */
    private fun openTranscript(
        transcript: Path,
        agent: ReplayAgent,
        sessionId: String,
        root: Path,
        fresh: Boolean,
    ): Recording? {
        // A null answer from owns counts the same as false.
        if (agent.owns(transcript, root) != true) return null
        val stored = recordingStore.findRecording(agent.id, sessionId) ?: run {
            val now = clock()
            // The file's modification time stands for the start; the clock when it cannot be read.
            val startedAt = runCatching { Files.getLastModifiedTime(transcript).toMillis() }.getOrDefault(now)
            // A new recording counts as started only when the transcript is fresh and findDriver
            // finds nothing for this agent and session.
            val started = fresh && findDriver(agent.id, sessionId) == null
            val created = StoredRecording(
                id = UUID.randomUUID().toString(),
                workspace = root.toString(),
                agentId = agent.id,
                sessionId = sessionId,
                transcript = transcript.toString(),
                title = "${agent.name} session",
                startedAt = startedAt,
                updatedAt = 0L,
                started = started,
                createdAt = now,
            )
            recordingStore.insertRecording(created)
            created
        }
        // The tail begins at the stored readBytes, so reading picks up where the last saved
        // position left off rather than at the start of the file.
        val tracked = Recording(agent, stored.id, TranscriptTail(transcript), agent.readMode(root), stored.readBytes)
        this.recording[transcript] = tracked
        return tracked
    }

    /** Applies one read of the transcript to [stored]; with [alreadyStored] only the in-memory state moves. */
    private fun applyRead(
        stored: StoredRecording,
        rec: Recording,
        session: Session,
        read: ReplayRead,
        alreadyStored: Boolean,
        steps: MutableList<ReplayStepResponse>,
    ): StoredRecording {
        return when (read) {
            is ReplayRead.Meta -> stored.copy(
                title = read.title ?: stored.title,
                aiTitle = stored.aiTitle || read.title != null,
                cwd = read.cwd ?: stored.cwd,
                branch = read.branch ?: stored.branch,
                model = read.model ?: stored.model,
                agentVersion = read.version ?: stored.agentVersion,
                startedAt = read.at?.let { min(it, stored.startedAt) } ?: stored.startedAt,
            )
            is ReplayRead.Turn -> {
                session.turnId = read.id
                rec.meta[read.id] = read.where
                rec.resumeToken = read.where
                cache[stored.id] = read.where
                // A turn is saved only once. If findTurn already returns it, the row is left as it
                // was, so reading the same data again never counts a turn twice.
                if (!alreadyStored && recordingStore.findTurn(stored.id, read.id) == null) {
                    recordingStore.saveTurn(
                        StoredTurn(
                            stored.id,
                            read.id,
                            read.prompt,
                            read.where,
                            read.at,
                            null,
                            stored.lastSeq + 1L,
                            stored.lastSeq,
                        )
                    )
                    val turns = stored.turns + 1
                    val places = stored.places + read.where
                    val updatedAt = max(stored.updatedAt, read.at)
                    stored.copy(
                        title = if (!stored.aiTitle && stored.turns <= 0) titleFrom(read.prompt) else stored.title,
                        updatedAt = updatedAt,
                        turns = turns,
                        places = places,
                    )
                } else {
                    stored
                }
            }
            is ReplayRead.TurnEnd -> {
                if (!alreadyStored) {
                    recordingStore.findTurn(stored.id, read.id)?.let { turn ->
                        recordingStore.saveTurn(turn.copy(endedAt = max(turn.endedAt ?: 0L, read.at)))
                    }
                }
                stored
            }
            is ReplayRead.Step -> {
                val item: AgentItemResponse = read.item
                // Only running edits and commands are kept: file changes are attributed to them.
                if (item.status == "running") {
                    // Only edits and commands stay tracked while running. Any other running item,
                    // or any item that is no longer running, is dropped.
                    if (item.category in setOf("edit", "command")) {
                        session.running[item.id] = Running(item.id, item.category!!, item.path)
                    } else {
                        session.running.remove(item.id)
                    }
                } else {
                    session.running.remove(item.id)
                }
                if (alreadyStored) {
                    stored
                } else {
                    val known = recordingStore.findStepSeq(stored.id, item.id)
                    // A step seen before keeps its sequence number and does not raise the step
                    // count, so reading the same item again rewrites it in place. For example,
                    // with lastSeq 7 a new item gets 8, while a known item with seq 3 stays 3 and
                    // lastSeq stays 7.
                    val seq = known ?: (stored.lastSeq + 1L)
                    recordingStore.saveStep(stored.id, seq, item)
                    val at = item.endedAt ?: item.startedAt
                    recordingStore.findTurn(stored.id, item.turnId)?.let { turn ->
                        recordingStore.saveTurn(
                            turn.copy(
                                endedAt = max(turn.endedAt ?: 0L, at),
                                lastSeq = max(turn.lastSeq, seq),
                            )
                        )
                    }
                    steps.add(ReplayStepResponse(seq, item.startedAt, item))
                    stored.copy(
                        updatedAt = max(stored.updatedAt, at),
                        steps = if (known == null) stored.steps + 1 else stored.steps,
                        lastSeq = max(stored.lastSeq, seq),
                    )
                }
            }
            is ReplayRead.Edit -> if (alreadyStored) stored else applyEdit(stored, session, read, rec.backlog)
            is ReplayRead.Usage -> when {
                alreadyStored -> stored
                // An absolute usage replaces the totals; otherwise it is added to them. For
                // example, 100 input tokens plus a read of 20 gives 120.
                read.absolute -> stored.copy(inputTokens = read.input, outputTokens = read.output)
                else -> stored.copy(
                    inputTokens = stored.inputTokens + read.input,
                    outputTokens = stored.outputTokens + read.output,
                )
            }
        }
    }

    /** Records the text an edit left behind; a diff is applied to the last known text of the file. */
    private fun applyEdit(
        stored: StoredRecording,
        session: Session,
        edit: ReplayRead.Edit,
        backlog: Boolean,
    ): StoredRecording {
        // With no folder set, the edit is ignored and the row comes back unchanged.
        val root = folder ?: return stored
        val target = resolveWithin(edit.path, root) ?: return stored
        val relative = root.relativize(target).joinToString("/")
        val version: StoredVersion? = recordingStore.findVersion(stored.id, relative)
        val before: () -> String? = { beforeText(backlog, root, relative) }
        val text: Text? = when {
            edit.deleted -> Text.Gone
            edit.after != null -> Text.Kept(edit.after!!)
            edit.diff != null -> {
                // The base text is tried in order: the last stored version's text, then the edit's
                // own before text, then the lazily computed before().
                val base = version?.afterHash?.let { blobStore.readText(it) } ?: edit.before ?: before()
                base?.let { DiffPatchBuilder.patch(it, edit.diff!!) }?.let { Text.Kept(it) }
                    ?: if (backlog) null else classifyFile(target)
            }
            else -> if (backlog) null else classifyFile(target)
        }
        return noteVersion(stored, session, relative, edit.at, edit.stepId, text, edit.before, edit.beforeKnown, before)
    }

    /** Records file changes seen in the workspace, attributed to the running edit or command of the recording. */
    private fun applyFileChanges(changes: List<FileChangeResponse>) {
        val root = folder ?: return
        for (change in changes) {
            val (path, kind, _, changedAt, skipped) = change
            if (skipped || path.isBlank()) continue
            val session = findTracker(path) ?: continue
            val stored = recordingStore.findRecording(session.recordingId) ?: continue
            if (!isLive(stored)) continue
            val target = runCatching { root.resolve(path).normalize() }.getOrNull() ?: continue
            // Because the path is normalized first, "../" segments cannot reach outside the root
            // past this check.
            if (!target.startsWith(root)) continue
            // A link that leads out of the workspace is not followed.
            val escapes = Files.exists(target) &&
                runCatching { !target.toRealPath().startsWith(root) }.getOrDefault(true)
            if (escapes) continue
            val text = if (kind != "deleted" && Files.exists(target)) classifyFile(target) else Text.Gone
            // Attribution prefers a running edit on the same path, then any running command. With
            // neither, the change has no step.
            val running = session.running.values.firstOrNull { it.category == "edit" && it.path == path }
                ?: session.running.values.firstOrNull { it.category == "command" }
            val lastSeq = stored.lastSeq
            val updated = noteVersion(
                stored,
                session,
                path,
                changedAt.takeIf { it > 0L } ?: clock(),
                running?.id,
                text,
                null,
                kind == "created",
            ) { currentText(root, path) }
            // The row is written and a sync scheduled only when noteVersion advanced lastSeq.
            // Otherwise nothing is persisted.
            if (updated.lastSeq != lastSeq) {
                recordingStore.updateRecording(updated.copy(updatedAt = max(updated.updatedAt, clock())))
                scheduleSync()
            }
        }
    }
}
