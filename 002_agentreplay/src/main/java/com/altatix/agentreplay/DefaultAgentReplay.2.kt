package com.altatix.agentreplay

import com.altatix.agentreplay.reader.ReplayRead
import com.altatix.agentreplay.source.AgentLogSource
import com.altatix.agentreplay.store.RawLog
import com.altatix.agentreplay.store.ReplayStore
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.eventlog.EventStreams
import io.methvin.watcher.DirectoryWatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import org.slf4j.helpers.NOPLogger
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

class DefaultAgentReplay(
    private val root: () -> Path?,
    private val store: ReplayStore,
    private val raw: RawLog,
    private val sources: List<AgentLogSource>,
    private val now: () -> Long,
) : AgentReplay {

    /**
     * Unbounded, so trySend from the watcher callback never drops an event while the channel is
     * open.
     */
    private val work = Channel<Work>(Channel.UNLIMITED)
    private val backfills = Channel<Work>(Channel.UNLIMITED)
    /**
     * All directory watchers run their watch loops on this one thread.
     */
    private val eventLoop: Executor = Executors.newSingleThreadExecutor()

    private var folder: Path? = null
    private var recordingOn: Boolean = false
    private var connectAll: Boolean = false
    /** Recording ids being watched right now. */
    private val watching = mutableSetOf<String>()
    /**
     * Bumped on every folder change; each queued backfill carries the value it was queued under.
     */
    private var generation: Int = 0
    private var watchers: List<DirectoryWatcher> = emptyList()
    private val followed = HashMap<Path, Followed>()
    private val active = HashMap<String, Active>()
    private val attributions = AtomicReference<List<Attribution>>(emptyList())
    private val published = MutableStateFlow<List<ReplayRecordingResponse>>(emptyList())
    private val streams = EventStreams<ReplayStepResponse>()
    /** Agent tab id and session id -> the linked tab session, or null when none is linked. */
    @Volatile private var linked: (String, String) -> String? = { _, _ -> null }

    // ---- folder -------------------------------------------------------------

    private fun followFolder() {
        // Symlinks are resolved so the same folder compares equal; a path that can't be resolved
        // counts as no folder.
        val next = root()?.let { runCatching { it.toRealPath() }.getOrNull() }
        // Same folder with live watchers is a no-op; with no watchers it rebuilds everything.
        if (next == folder && watchers.isNotEmpty()) return
        watchers.forEach { runCatching { it.close() } }
        watchers = emptyList()
        followed.clear()
        active.clear()
        folder = next
        generation++
        published.value = emptyList()
        attributions.set(emptyList())
        if (next == null) return
        sweep()
        watchers = sources.flatMap { source ->
            source.folders().filter { Files.isDirectory(it) }.mapNotNull { watch(it) }
        }
        refreshDrivers(true)
        watching.clear()
        val (recording, always) = store.folder(next.toString())
        recordingOn = recording
        connectAll = always
        // Logs written in the last three days are backfilled.
        val since = now() - 259_200_000L
        for (source in sources) {
            for (file in runCatching { source.logs(next, since) }.getOrDefault(emptyList())) {
                val session = source.sessionOf(file, next) ?: continue
                // With recording off, only sessions that have a driver are backfilled.
                if (!recordingOn && driverOf(source.id, session) == null) continue
                val stored = store.bySession(source.id, session)
                // Already read up to the file's current size: nothing new to backfill.
                if (stored != null && runCatching { Files.size(file) }.getOrDefault(0L) == stored.readBytes) continue
                backfills.trySend(Work.Backfill(file, generation))
            }
        }
        publish()
    }

    /**
     * A directory whose watcher can't be built yields null and goes unwatched.
     */
    private fun watch(dir: Path): DirectoryWatcher? = runCatching {
        DirectoryWatcher.builder()
            .path(dir)
            .fileHashing(false)
            .logger(NOPLogger.NOP_LOGGER)
            .listener { event ->
                event.path()?.let { work.trySend(Work.Log(it.toAbsolutePath().normalize())) }
            }
            .build()
            .also { it.watchAsync(eventLoop) }
    }.getOrNull()

    // ---- read ---------------------------------------------------------------

    private fun read(file: Path, backfill: Boolean, wholeFile: Boolean = false): Boolean {
        // Nothing is read without a folder.
        val folder = this.folder ?: return true
        // The source whose folders this log belongs to.
        val source = sources.firstOrNull { source ->
            source.sessionOf(file, folder) != null
        } ?: return true

        val sessionId = source.sessionOf(file, folder) ?: return true

        val fork = followed[file]
            // Not followed yet: open it.
            ?: open(file, source, sessionId, folder, backfill) ?: return true
        // Marked as history only for backfill of a session that has no driver.
        fork.history = backfill && driverOf(source.id, sessionId) == null
        val known = store.recording(fork.recordingId) ?: return true
        // A session neither kept nor watched is only glanced at.
        if (!wholeFile && !kept(known) && !watched(known, source))
            // Only live events, not backfill, count as activity.
            return glance(known, fork, folder, written = !backfill)
        val read = fork.tail.read()
        // The log restarted, so parser state from the old content is dropped.
        if (read.restarted) {
            fork.reader = source.reader(folder)
            fork.places.clear()
        }
        if (read.lines.isEmpty()) return true
        var r = known
        if (!kept(r)) {
            notice(r, fork, read)
            return true
        }
        // Only lines past what was already recorded go to the raw log.
        val stored = read.lines.filter { it.first >= fork.recordedTo }.map { it.second }
        raw.append(r.id, stored)

        val touched = mutableListOf<ReplayStepResponse>()
        val active = this.active.getOrPut(r.id) { Active(r.id, source) }
        for ((start, line) in read.lines) {
            // Lines before the recorded offset are replayed, not new.
            val replayed = start < fork.recordedTo
            for (parsed in fork.reader.read(line)) r = apply(r, fork, active, parsed, replayed, touched)
        }
        // Take the source's own title for the session once it has one.
        if (!r.aiTitle) {
            source.title(r.sessionId)?.let {
                r = r.copy(title = it, aiTitle = true)
            }
        }
        // maxOf keeps recordedTo from moving back when the tail offset shrinks after a restart.
        fork.recordedTo = maxOf(fork.recordedTo, fork.tail.offset)

        // Activity is stamped only when lines past the recorded point arrived.
        if (stored.isNotEmpty()) active.lastAt = now()
        // Stored as readBytes; the folder backfill compares it with the file size to skip
        // unchanged logs.
        val endOfLog = fork.tail.offset
        r = r.copy(
            updatedAt = maxOf(r.updatedAt, touched.maxOfOrNull { it.at } ?: 0L),
            readBytes = endOfLog,
        )
        store.update(r)

        if (touched.isNotEmpty()) {
            // Open before publishing, so the steps are held from the
            // first one.
            if (!streams.isOpen(r.id)) streams.open(r.id)
            touched.forEach { streams.publish(r.id, it) }
            handOver(r, fork, touched)
        }
        noteAttributions()
        return true
    }

    /**
     * Whether the recording is watched: listed in [watching], every
     * session is connected, or its agent tab has a linked session.
     */
    private fun watched(r: StoredRecording, source: AgentLogSource): Boolean =
        r.id in watching || connectAll ||
            source.agentTab?.let { linked(it, r.sessionId) } != null

    /**
     * A session that isn't recorded: peek at the head of its log for a
     * title (the agent's own, else the first prompt), the tool it last
     * ran and when. Returns whether the title changed.
     */
    private fun glance(
        r: StoredRecording,
        fork: Followed,
        folder: Path,
        written: Boolean,
    ): Boolean {
        val active = this.active.getOrPut(r.id) { Active(r.id, fork.source) }
        if (written) {
            active.lastAt = now()
            noteAttributions()
        }
        // Title already settled: don't re-read.
        if (fork.headed) return false
        val beforeTitle = fork.title
        val reader = fork.source.reader(folder)
        var lines = 0
        var aiTitle: String? = null
        var firstPrompt: String? = null
        // Read failures are swallowed; whatever was counted before the failure still stands.
        runCatching {
            // A peek, not a read: the tail's own cursor stays put.
            Files.newBufferedReader(fork.tail.file).use { log ->
                // Only the first 200 lines are looked at.
                for (line in log.lineSequence().take(200)) {
                    lines++
                    for (parsed in runCatching { reader.read(line) }.getOrDefault(emptyList())) when (parsed) {
                        is ReplayRead.Meta -> parsed.title?.takeIf { it.isNotBlank() }?.let { aiTitle = it }
                        is ReplayRead.Turn -> {
                            // The first prompt is kept, while lastWhere and at track the latest
                            // turn.
                            if (firstPrompt == null) firstPrompt = firstLine(parsed.prompt)
                            fork.lastWhere = parsed.where
                            fork.at = maxOf(fork.at, parsed.at)
                        }
                        else -> {}
                    }
                }
            }
        }
        // A title in the log's own Meta wins over the source's title.
        val settled = aiTitle ?: fork.source.title(r.sessionId)
        if (settled != null) { fork.title = settled; fork.aiTitle = true }
        else if (fork.title == null) fork.title = firstPrompt
        // Settled once the agent named it or 200 lines held no name.
        fork.headed = fork.aiTitle || lines >= 200
        // Compared with the title before this glance, which is null for a fork not yet named.
        return fork.title != beforeTitle
    }
}
