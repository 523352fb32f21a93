package com.altatix.agentreplay

import com.altatix.agentreplay.reader.Diffs
import com.altatix.agentreplay.reader.ReplayRead
import com.altatix.agentreplay.source.AgentLogSource
import com.altatix.agentreplay.store.BlobStore
import com.altatix.agentreplay.store.ReplayStore
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.agentreplay.store.StoredTurn
import com.altatix.client.response.ReplayStepResponse
import com.altatix.eventlog.EventStreams
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

class DefaultAgentReplay(
    private val store: ReplayStore,
    private val blobs: BlobStore,
    private val headText: (Path, String) -> String?,
    private val now: () -> Long = System::currentTimeMillis,
) : AgentReplay {
    private var folder: Path? = null
    private val followed = hashMapOf<Path, Followed>()
    private val active = HashMap<String, Active>()
    private val streams = EventStreams<ReplayStepResponse>()

    // Re-reads the file followed for the recording [id], if any, and publishes the result.
    private fun catchUp(id: String) {
        // Only the first file following this recording is re-read; with none, nothing happens.
        val file = followed.entries.firstOrNull { it.value.recordingId == id }?.key ?: return
        read(file, false)
        refreshDrivers(force = false)
        publish()
    }

    // Folds newly read transcript lines into the follow state. Lines before
    // [Followed.recordedTo] were already recorded and are only replayed to rebuild
    // state; steps from later lines are numbered and published.
    private fun notice(recording: StoredRecording, follow: Followed, lines: TranscriptTail.Lines) {
        val state = active.getOrPut(recording.id) { Active(recording.id, follow.source) }
        // Numbering resumes after the stored recording's last number, so a new step never reuses a
        // stored one.
        follow.lastSeq = max(follow.lastSeq, recording.lastSeq)
        // True when any line reaches past the recorded offset. It must be computed before the
        // loop, because recordedTo only moves afterwards.
        val fresh = lines.lines.any { it.first >= follow.recordedTo }
        val changed = ArrayList<ReplayStepResponse>()
        for ((offset, line) in lines.lines) {
            val replaying = offset < follow.recordedTo
            for (sub in follow.reader.read(line)) {
                when (sub) {
                    is ReplayRead.Meta -> sub.title?.let { follow.title = it; follow.aiTitle = true }
                    is ReplayRead.Turn -> {
                        state.turnId = sub.id
                        follow.places[sub.id] = sub.where
                        follow.lastWhere = sub.where
                        if (follow.title == null) follow.title = firstLine(sub.prompt)
                        follow.at = max(follow.at, sub.at)
                    }

                    is ReplayRead.TurnEnd -> {}
                    is ReplayRead.Step -> {
                        val s = sub.item
                        // Running steps are tracked while replaying too, so the running set is
                        // rebuilt from old lines. Only edit and command steps are kept; any other
                        // status drops the id.
                        if (s.status == "running") {
                            if (s.category in setOf("edit", "command")) state.running[s.id] =
                                Running(s.id, s.category!!, s.path)
                            else state.running.remove(s.id)
                        } else state.running.remove(s.id)
                        // Replayed steps are not republished.
                        if (replaying) continue
                        // A step id seen before keeps its number. A new id takes the next one:
                        // with lastSeq 5, a new step gets 6, and later updates to it stay 6.
                        val seq = follow.seqs.getOrPut(s.id) { ++follow.lastSeq }
                        changed.add(ReplayStepResponse(seq, s.startedAt, s))
                        follow.at = max(follow.at, s.endedAt ?: s.startedAt)
                    }

                    is ReplayRead.Edit -> Unit
                    is ReplayRead.Usage -> Unit
                }
            }
        }

        // No title arrived from the log: ask the source.
        if (!follow.aiTitle) {
            follow.source.title(recording.sessionId)?.let {
                follow.title = it
                follow.aiTitle = true
            }
        }
        // From here on these lines count as recorded, so the next read replays them instead of
        // publishing them again.
        follow.recordedTo = follow.tail.offset
        if (fresh) state.lastAt = now()
        // Persisting the offset lets a reopened follow know where replay ends.
        store.update(recording.copy(readBytes = follow.tail.offset))

        // Publish the new steps on the recording's stream, opening it if needed.
        if (changed.isNotEmpty()) {
            // The stream must be open before publishing to it.
            if (!streams.isOpen(recording.id)) streams.open(recording.id)
            changed.forEach { streams.publish(recording.id, it) }
            handOver(recording, follow, changed)
        }

        noteAttributions()
    }

    // A recording is kept unless stopped, once started or while recording is on for its workspace.
    private fun kept(r: StoredRecording) = !r.stopped && (r.started || recordingOnFor(r.workspace))

    /**
     * The returned copy never moves updatedAt or lastSeq backwards.
     */
    private fun startKeeping(follow: Followed, r: StoredRecording): StoredRecording {
        // Everything read so far counts as recorded from here on.
        follow.recordedTo = follow.tail.offset
        return r.copy(
            updatedAt = max(r.updatedAt, now()),
            readBytes = follow.tail.offset,
            lastSeq = maxOf(r.lastSeq, follow.lastSeq),
        )
    }

    private fun open(file: Path, source: AgentLogSource, session: String, root: Path, backfill: Boolean): Followed? {
        // An undecided answer is treated like a no.
        when (source.belongs(file, root)) {
            true -> {}
            false -> return null
            null -> return null
        }
        // A session keeps one recording per source; a new one is made only when none is stored.
        var r = store.bySession(source.id, session)
        if (r == null) {
            val t = now()
            // updatedAt starts at 0, so the first max() takes any real time. startedAt falls back
            // to now when the file time can't be read.
            r = StoredRecording(
                id = UUID.randomUUID().toString(),
                workspace = root.toString(),
                sourceId = source.id,
                sessionId = session,
                logPath = file.toString(),
                title = "${source.name} session",
                startedAt = runCatching { Files.getLastModifiedTime(file).toMillis() }.getOrDefault(t),
                updatedAt = 0L,
                backfill = backfill && driverOf(source.id, session) == null,
                createdAt = t,
            )
            store.insert(r)
        }
        // The tail starts at the file's beginning; bytes up to the stored read offset
        // are only replayed to rebuild state.
        val follow = Followed(source, r.id, TranscriptTail(file), source.reader(root), recordedTo = r.readBytes)
        // Replaces any earlier follow of the same file.
        followed[file] = follow
        return follow
    }

    private fun apply(
        r: StoredRecording,
        follow: Followed,
        state: Active,
        read: ReplayRead,
        replaying: Boolean,
        changed: MutableList<ReplayStepResponse>,
    ): StoredRecording = when (read) {
        is ReplayRead.Meta -> r.copy(
            title = read.title ?: r.title,
            aiTitle = r.aiTitle || read.title != null,
            cwd = read.cwd ?: r.cwd,
            branch = read.branch ?: r.branch,
            model = read.model ?: r.model,
            agentVersion = read.version ?: r.agentVersion,
            startedAt = read.at?.let { min(it, r.startedAt) } ?: r.startedAt,
        )

        is ReplayRead.Turn -> {
            state.turnId = read.id
            follow.places[read.id] = read.where
            follow.lastWhere = read.where
            // A replayed or already stored turn leaves the recording unchanged.
            if (replaying || store.turn(r.id, read.id) != null) r
            else {
                store.saveTurn(StoredTurn(r.id, read.id, read.prompt, read.where, read.at, null, r.lastSeq + 1, r.lastSeq))
                // The first prompt becomes the title only if no AI title exists and this is the
                // first turn.
                r.copy(
                    turns = r.turns + 1,
                    updatedAt = max(r.updatedAt, read.at),
                    title = if (!r.aiTitle && r.turns <= 0) firstLine(read.prompt) else r.title,
                    places = r.places + read.where,
                )
            }
        }

        is ReplayRead.TurnEnd -> {
            // endedAt only grows; an unset end counts as 0.
            if (!replaying) store.turn(r.id, read.id)
                ?.let { store.saveTurn(it.copy(endedAt = max(it.endedAt ?: 0L, read.at))) }
            r
        }

        is ReplayRead.Step -> {
            val s = read.item
            if (s.status == "running") {
                if (s.category in setOf("edit", "command")) state.running[s.id] =
                    Running(s.id, s.category!!, s.path)
                else state.running.remove(s.id)
            } else state.running.remove(s.id)
            if (replaying) r
            else {
                // A step seen before keeps its number; a new one takes the next.
                val known = store.stepSeq(r.id, s.id)
                // A known step keeps its number and does not raise the step count.
                val seq = known ?: (r.lastSeq + 1)
                store.saveStep(r.id, seq, s)
                val at = s.endedAt ?: s.startedAt
                // The turn's last number and end time only move forward.
                store.turn(r.id, s.turnId)?.let {
                    store.saveTurn(it.copy(lastSeq = max(it.lastSeq, seq), endedAt = max(it.endedAt ?: 0L, at)))
                }
                changed.add(ReplayStepResponse(seq, s.startedAt, s))
                r.copy(
                    lastSeq = max(r.lastSeq, seq),
                    steps = if (known == null) r.steps + 1 else r.steps,
                    updatedAt = max(r.updatedAt, at),
                )
            }
        }

        is ReplayRead.Usage -> when {
            replaying -> r
            // Absolute usage replaces the totals. Otherwise it adds: 100 input plus 20 gives 120.
            read.absolute -> r.copy(inputTokens = read.input, outputTokens = read.output)
            else -> r.copy(inputTokens = r.inputTokens + read.input, outputTokens = r.outputTokens + read.output)
        }

        is ReplayRead.Edit -> if (replaying) r else edited(r, state, read, follow.history)
    }

    private fun edited(
        r: StoredRecording,
        state: Active,
        read: ReplayRead.Edit,
        history: Boolean,
    ): StoredRecording {
        // Without an open folder, edits are ignored.
        val root = folder ?: return r
        val abs = read.path.normalize()
        if (!abs.startsWith(root)) return r // nothing outside the folder is this recording's to show
        // Paths are stored with "/" separators: root /w and /w/src/a.kt give "src/a.kt".
        val path = root.relativize(abs).joinToString("/")
        val prior = store.version(r.id, path)
        // The file's head text, not consulted when reading history.
        val head = { if (history) null else headText(root, path) }
        val after: Text = when {
            read.deleted -> Text.Gone
            read.after != null -> Text.Kept(read.after)
            // Apply the diff to the last known text of the file; if that fails,
            // fall back to the file on disk.
            read.diff != null -> {
                // Base text comes from the last stored version, then the edit's own before text,
                // then the head text.
                val before = prior?.let { it.afterHash?.let(blobs::get) } ?: read.before ?: head()
                val applied = before?.let { Diffs.apply(it, read.diff) }
                if (applied != null) return version(
                    r,
                    state,
                    path,
                    read.at,
                    read.stepId,
                    Text.Kept(applied),
                    read.before,
                    read.beforeKnown,
                    head
                )
                // A failed diff on history yields no version.
                if (history) return r
                disk(abs)
            }
            // No content in the edit: when reading history the disk is not the file's state then.
            history -> return r
            else -> disk(abs)
        }
        return version(r, state, path, read.at, read.stepId, after, read.before, read.beforeKnown, head)
    }

}
