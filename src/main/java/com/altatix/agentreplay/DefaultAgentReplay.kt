/*
 * Follows the agent session logs under the open folder and turns them into stored recordings of
 * turns, steps and file versions, then serves them through the replay API. Watcher events, folder
 * and driver refreshes and mutating API calls become Work items on two unbounded channels, and the
 * single loop launched by start takes them one at a time, so followed, active, drivers and folder
 * are changed from that loop. Mutating calls go through call, which queues a block and suspends
 * until the loop has run it, so they only finish once start has launched the loop; read-only calls
 * run on the IO dispatcher through io. State read from other threads is kept as whole snapshots:
 * seen, history and attributions in atomic references, and the live list in the published state
 * flow. A log line passes from TranscriptTail through the source's reader into apply or notice,
 * which update the store, the per-recording step streams and the handover flow.
 */
package com.altatix.agentreplay

import com.altatix.agentreplay.reader.Diffs
import com.altatix.agentreplay.reader.ReplayRead
import com.altatix.agentreplay.reader.TranscriptReader
import com.altatix.agentreplay.source.AgentLogSource
import com.altatix.agentreplay.source.AgentLogSources
import com.altatix.agentreplay.source.SessionDriver
import app.replay.AgentContext
import app.replay.BlobStore
import app.replay.RecordingStore
import app.replay.ReplayApiException
import app.replay.ReplayClient
import app.replay.SourceFactory
import com.altatix.agentreplay.store.StoredDecision
import com.altatix.agentreplay.store.RecordingCursor
import com.altatix.agentreplay.store.RecordingFilter
import app.replay.ReplayStore
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.agentreplay.store.StoredTurn
import com.altatix.agentreplay.store.StoredVersion
import com.altatix.client.request.ReplaySettingsRequest
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.FileChangeResponse
import com.altatix.client.response.ReplayAgentNameResponse
import com.altatix.client.response.ReplayDetailResponse
import com.altatix.client.response.ReplayFileResponse
import com.altatix.client.response.ReplayFileVersionResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayRecordingsPageResponse
import com.altatix.client.response.ReplaySetupResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.client.response.ReplayStepsResponse
import com.altatix.client.response.ReplayTurnResponse
import com.altatix.eventlog.EventStreams
import com.altatix.git.GitRepository
import io.methvin.watcher.DirectoryWatcher
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.selects.select
import org.slf4j.helpers.NOPLogger

/**
 * The clock, the root, the head-text lookup, the footprint and the terminate check are functions,
 * called again at each use, so a new root is picked up by the next Follow work item. The class
 * both implements the replay API and acts as the client that the app's replay views call.
 */
public class DefaultAgentReplay internal constructor(
    private val root: () -> Path,
    private val store: ReplayStore,
    private val blobs: BlobStore,
    private val raw: RecordingStore,
    private val sources: List<AgentLogSource> = AgentLogSources.default(),
    private val footprint: () -> Long = { 0 },
    private val headText: (Path, String) -> String? = ::gitHead,
    private val now: () -> Long = System::currentTimeMillis,
    private val retentionDays: Int = RETENTION_DAYS,
    private val canTerminate: () -> Boolean = { true },
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AgentReplay, ReplayClient {

    // SupervisorJob keeps one failing child, such as a watcher loop or a delayed refresh, from
    // cancelling the others; close cancels the whole scope and with it the work loop.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Unlimited capacity means trySend only fails once the channel is closed, so producers on
    // watcher threads never block or lose work while it is open.
    private val work = Channel<Work>(Channel.UNLIMITED)
    // Kept apart from work so backfills wait: select is biased to its first clause, so a ready
    // work item is taken before any waiting backfill.
    private val backfills = Channel<Work>(Channel.UNLIMITED)
    // Runs each watcher's blocking loop as a coroutine in scope; runInterruptible lets cancelling
    // the scope interrupt the blocked watcher thread.
    private val eventLoop = Executor { block -> scope.launch { runInterruptible { block.run() } } }

    // Ids of recordings that are read in full although not kept. It is a concurrent set because
    // followSteps and handoverFor add to it off the loop, and add returning false is what keeps a
    // second catchUp from being queued.
    private val watching: MutableSet<String> = ConcurrentHashMap.newKeySet()
    // Each setter here refreshes seen, so readers on other threads see folder, recordingOn and
    // drivers change together as one snapshot.
    private var folder: Path? = null
        set(value) {
            field = value
            noteSeen()
        }

    // Whether recording is switched on for the open folder, loaded from the stored flags on each
    // folder change.
    private var recordingOn: Boolean = false
        set(value) {
            field = value
            noteSeen()
        }

    // When true, every session in the folder counts as watched, so read takes its whole content
    // instead of glancing at it.
    private var connectAll: Boolean = false
    // One watcher per existing source folder; an empty list also makes followFolder rebuild
    // everything even when the folder did not change.
    private var watchers: List<DirectoryWatcher> = emptyList()
    // Raised on each folder change; Backfill items carry the value they were queued under, and
    // handle drops any whose value is no longer current.
    private var generation: Int = 0

    // Per-log follow state, keyed by the absolute normalized path that Log work items also carry.
    private val followed = HashMap<Path, Followed>()
    // Per-recording live state, keyed by recording id: last activity, the current turn and the
    // edit and command steps still running.
    private val active = HashMap<String, Active>()
    // Agent id to session id to its driver, re-listed by refreshDrivers; a session present here
    // counts as live.
    private var drivers: Map<String, Map<String, SessionDriver>> = emptyMap()
        set(value) {
            field = value
            noteSeen()
        }

    // Time of the last unforced driver listing, used to hold refreshes to one per DRIVERS_MS.
    private var driversAt: Long = 0

    // Replaced whole by noteSeen, never changed in place, so driverOf, liveIds and recordingOnFor
    // read a consistent triple from any thread.
    private val seen = AtomicReference(Seen(null, false, emptyMap()))
    // Recordings built from terminal logs that have no stored row, keyed by their id, so handover
    // and openRecording can find what a history list just showed.
    private val history = AtomicReference<Map<String, StoredRecording>>(emptyMap())
    // True while one delayed forced driver refresh is already scheduled, so throttled calls
    // schedule no more.
    private var trailing: Boolean = false
    // Rebuilt from active by noteAttributions and read by attribute, which may run on another
    // thread.
    private val attributions = AtomicReference<List<Attribution>>(emptyList())

    // Live recordings of the open folder, newest update first; cleared on each folder change and
    // replaced by publish.
    private val published = MutableStateFlow<List<ReplayRecordingResponse>>(emptyList())
    override val live: StateFlow<List<ReplayRecordingResponse>> = published.asStateFlow()

    // tryEmit never suspends: a handover emitted with no collector is lost, and one emitted while
    // 256 are undelivered is refused.
    private val handed = MutableSharedFlow<ReplayHandover>(extraBufferCapacity = 256)
    override val handovers: SharedFlow<ReplayHandover> = handed.asSharedFlow()

    // A step whose seq is END_SEQ is what the predicate treats as the end of a recording's stream.
    private val streams = EventStreams<ReplayStepResponse>({ it.seq == END_SEQ }, 64)

    // Maps an agent tab and session id to the linked agent session id; volatile so an assignment
    // made on another thread is seen by the loop.
    @Volatile
    public var linked: (String, String) -> String? = { _, _ -> null }

    // Set while a publish Call is queued; only the loop reads or writes it.
    private var publishPending = false
    // Set first in close, so a Follow still queued does nothing.
    private val closed = java.util.concurrent.atomic.AtomicBoolean(false)

    // Called by the folder, recordingOn and drivers setters; any other change to those values
    // would leave seen stale.
    private fun noteSeen() {
        seen.set(Seen(folder, recordingOn, drivers))
    }

    // The loop ends when either channel is closed, because onReceiveCatching then yields null at
    // once. Cancellation is rethrown so close can stop it; any other exception from one item is
    // dropped and the next item is taken.
    override fun start() {
        scope.launch {
            while (true) {
                val next =
                    select<Work?> {
                        work.onReceiveCatching { it.getOrNull() }
                        backfills.onReceiveCatching { it.getOrNull() }
                    } ?: break
                try {
                    // handle does blocking file and store work; runInterruptible turns
                    // cancellation of the scope into an interrupt of that thread.
                    runInterruptible { handle(next) }
                } catch (error: CancellationException) {
                    throw error
                } catch (ignored: Exception) {
                    // A failing work item must not stop the loop.
                }
            }
        }
        // The first item follows the current root, which builds the watchers and queues the
        // backfill.
        work.trySend(Work.Follow)
    }

    // Re-checks the root; nothing is torn down when it resolves to the same folder and watchers
    // are running.
    override fun follow() {
        work.trySend(Work.Follow)
    }

    // An empty list queues nothing.
    override fun changed(changes: List<FileChangeResponse>) {
        if (changes.isNotEmpty()) work.trySend(Work.Changes(changes))
    }

    // Queues a forced driver refresh.
    override fun driversChanged() {
        work.trySend(Work.Drivers)
    }

    // Same effect as follow.
    public fun requestRefresh() {
        work.trySend(Work.Follow)
    }

    // Same effect as changed.
    public fun notifyFileChanges(changes: List<FileChangeResponse>) {
        if (changes.isNotEmpty()) work.trySend(Work.Changes(changes))
    }

    // Same effect as driversChanged.
    public fun requestDriverRefresh() {
        work.trySend(Work.Drivers)
    }

    // Normalized the same way as watcher events, so the path matches the keys of followed.
    internal fun logChanged(file: Path) {
        work.trySend(Work.Log(file.toAbsolutePath().normalize()))
    }

    // Waits until the queues are drained: the first call returns after every work item queued
    // before it, the Call on backfills runs only after earlier backfills, since work items are
    // taken first, and the last call catches the publishes those backfills queued.
    internal suspend fun settle() {
        call { }
        val done = CompletableDeferred<Unit>()
        backfills.send(Work.Call { done.complete(Unit) })
        done.await()
        call { }
    }

    // Runs on the loop only; each branch ends by queueing or running a publish when something
    // visible changed.
    private fun handle(next: Work) {
        when (next) {
            Work.Follow -> followFolder()
            is Work.Changes -> onChanges(next.changes)
            is Work.Backfill ->
                if (next.generation == generation && read(next.file, true)) publishLater()
            // Forced, so the driver list is re-read even within a second of the last one.
            Work.Drivers -> refreshDrivers(true)
            is Work.Log -> {
                // read returns true on all paths except a glance that left the title as it was, so
                // most log events lead to a publish.
                val changed = read(next.file, false)
                // Unforced, so a burst of log events re-lists drivers at most once a second plus
                // one trailing refresh.
                refreshDrivers(false)
                if (changed) publishLater()
            }
            is Work.Call -> next.block()
        }
    }

    // ---- folder -------------------------------------------------------------

    private fun followFolder() {
        // After close nothing is rebuilt, even if a Follow was still queued.
        if (closed.get()) return
        // The root is compared by its real path, so two spellings of the same folder count as one;
        // a root that cannot be resolved gives null.
        val next = root()?.let { runCatching { it.toRealPath() }.getOrNull() }
        // Same folder with live watchers: nothing to do, which keeps repeated Follow requests
        // cheap.
        if (next == folder && watchers.isNotEmpty()) return
        // Teardown: watchers are closed, and any open step stream of an active recording gets the
        // ended step before the follow state is dropped.
        watchers.forEach { runCatching { it.close() } }
        watchers = emptyList()
        active.keys.forEach {
            if (streams.isOpen(it)) streams.finish(it, endStep(ENDED))
        }
        followed.clear()
        active.clear()
        folder = next
        // Backfills already queued for the old folder now carry an old generation and are skipped
        // by handle.
        generation++
        published.value = emptyList()
        attributions.set(emptyList())
        // With no folder everything stays cleared and nothing is watched.
        if (next == null) return
        // Recordings past retention are removed each time a folder is followed.
        sweep()
        // Only source folders that exist are watched; a watcher that fails to build is left out.
        watchers = sources.flatMap { source ->
            source.folders().filter { Files.isDirectory(it) }.mapNotNull { watch(it) }
        }
        // Drivers are listed before the backfill below, because driverOf decides which sessions it
        // takes.
        refreshDrivers(true)
        watching.clear()
        // The two per-folder flags: recording on, and connect every session.
        val (recording, always) = store.getFlags(next.toString())
        recordingOn = recording
        connectAll = always
        // Logs written in the last three days are backfilled.
        val since = now() - BACKFILL_DAYS * DAY_MS
        for (source in sources) {
            // A source whose log listing fails adds nothing.
            for (file in runCatching { source.logs(next, since) }.getOrDefault(emptyList())) {
                val session = source.sessionOf(file, next) ?: continue
                // With recording off, only sessions with a live driver are backfilled.
                if (!recordingOn && driverOf(source.id, session) == null) continue
                val stored = store.findRecordingBySession(source.id, session)
                // Already read up to the file's current size: nothing new to backfill.
                if (stored != null && runCatching { Files.size(file) }.getOrDefault(0L) == stored.readBytes) continue
                // Queued on backfills, so folder events and API calls run ahead of this catch-up
                // work.
                backfills.trySend(Work.Backfill(file, generation))
            }
        }
        // Publishes the live list for the new folder at once, before any backfill has run.
        publish()
    }

    // Every event path is queued as a Log item; file hashing is off and the watcher's own logging
    // is silenced. watchAsync runs the watcher loop on eventLoop, and a build failure gives null.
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

        // The first source whose sessionOf accepts the file is the one used; sessionOf is asked
        // again here for its id.
        val sessionId = source.sessionOf(file, folder) ?: return true

        // Returns true when listeners should republish. A new log is opened first; a recording
        // neither kept nor watched is only glanced at, one that is watched or wholeFile but not
        // kept goes through notice, and a kept one is applied line by line to the store.
        val follow = followed[file]
            // Not followed yet: open it.
            ?: open(file, source, sessionId, folder, backfill) ?: return true
        // History mode is a backfill of a session with no live driver; edited then stops
        // consulting the disk or the repository head, which no longer reflect that time.
        follow.history = backfill && driverOf(source.id, sessionId) == null
        val known = store.findRecording(follow.recordingId) ?: return true
        // A session neither kept nor watched is only glanced at.
        if (!wholeFile && !kept(known) && !watched(known, source))
            return glance(known, follow, folder, written = !backfill)
        // Each new line comes paired with an offset, which is compared with recordedTo below.
        val read = follow.tail.read()
        // The tail reports a restart; a new reader and an empty places map keep earlier parser
        // state out of the fresh content.
        if (read.restarted) {
            follow.reader = source.reader(folder)
            follow.places.clear()
        }
        if (read.lines.isEmpty()) return true
        var r = known
        // Not kept, so steps are streamed but not stored; only the read offset is saved, by
        // notice.
        if (!kept(r)) {
            notice(r, follow, read)
            return true
        }
        // Only lines past what was already recorded go to the raw log.
        val stored = read.lines.filter { it.first >= follow.recordedTo }.map { it.second }
        // The raw store receives each line once; lines at offsets below recordedTo were appended
        // on an earlier pass.
        raw.appendLines(r.id, stored)

        val touched = mutableListOf<ReplayStepResponse>()
        val active = this.active.getOrPut(r.id) { Active(r.id, source) }
        // Lines are replayed to rebuild turn and running state without storing them again; with
        // recordedTo at 1200, a line at 800 is replayed and one at 1200 is new.
        for ((start, line) in read.lines) {
            // Lines before the recorded offset are replayed, not new.
            val replayed = start < follow.recordedTo
            // apply returns an updated copy of the row, so r is threaded through every parsed
            // event in order.
            for (parsed in follow.reader.read(line)) r = apply(r, follow, active, parsed, replayed, touched)
        }
        // Take the source's own title for the session once it has one.
        if (!r.aiTitle) {
            source.title(r.sessionId)?.let {
                r = r.copy(title = it, aiTitle = true)
            }
        }
        // Taking the max keeps recordedTo from moving back after a restart has reset the tail.
        follow.recordedTo = maxOf(follow.recordedTo, follow.tail.offset)

        // Only new stored lines count as activity for pick and attribute.
        if (stored.isNotEmpty()) active.lastAt = now()
        val endOfLog = follow.tail.offset
        // updatedAt takes the latest step time seen in this pass, and readBytes the tail's offset,
        // so a later backfill can skip a file of that size.
        r = r.copy(
            updatedAt = maxOf(r.updatedAt, touched.maxOfOrNull { it.at } ?: 0L),
            readBytes = endOfLog,
        )
        // Written once per pass instead of once per event.
        store.updateRecording(r)

        // Steps are only streamed when this pass produced new or updated ones.
        if (touched.isNotEmpty()) {
            // Open before publishing, so the steps are held from the
            // first one.
            if (!streams.isOpen(r.id)) streams.open(r.id)
            touched.forEach { streams.publish(r.id, it) }
            handOver(r, follow, touched)
        }
        // Rebuilt after every pass, since running edits and commands may have changed.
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
        follow: Followed,
        folder: Path,
        written: Boolean,
    ): Boolean {
        // The session gets live state even when nothing of it is stored, so pick and attribute can
        // still see it.
        val active = this.active.getOrPut(r.id) { Active(r.id, follow.source) }
        // Only a live write counts as activity; a backfill glance does not move lastAt.
        if (written) {
            active.lastAt = now()
            noteAttributions()
        }
        // Title already settled: don't re-read.
        if (follow.headed) return false
        // Kept so the return value reports whether this glance renamed the follow.
        val beforeTitle = follow.title
        // A fresh reader, so the follow's own reader keeps its parser state for a later full read.
        val reader = follow.source.reader(folder)
        // Counts the lines looked at; reaching HEADER_LINES settles the title even without a name.
        var lines = 0
        var aiTitle: String? = null
        var firstPrompt: String? = null
        // An unreadable or vanished log leaves the title as it was instead of failing the work
        // item.
        runCatching {
            // A peek, not a read: the tail's own cursor stays put.
            Files.newBufferedReader(follow.tail.file).use { log ->
                // Only the first 200 lines are looked at.
                for (line in log.lineSequence().take(HEADER_LINES)) {
                    lines++
                    for (parsed in runCatching { reader.read(line) }.getOrDefault(emptyList())) when (parsed) {
                        is ReplayRead.Meta -> parsed.title?.takeIf { it.isNotBlank() }?.let { aiTitle = it }
                        is ReplayRead.Turn -> {
                            // The first prompt is the fallback title when neither the log nor the
                            // source names the session.
                            if (firstPrompt == null) firstPrompt = firstLine(parsed.prompt)
                            follow.lastWhere = parsed.where
                            follow.at = maxOf(follow.at, parsed.at)
                        }
                        else -> {}
                    }
                }
            }
        }
        // The log's meta title wins, then the source's title; for example, 200 lines with no meta
        // title and no source title give the first prompt and settle, while 50 such lines give it
        // but leave the follow open to another glance.
        val settled = aiTitle ?: follow.source.title(r.sessionId)
        if (settled != null) { follow.title = settled; follow.aiTitle = true }
        else if (follow.title == null) follow.title = firstPrompt
        // Settled once the agent named it or 200 lines held no name.
        follow.headed = follow.aiTitle || lines >= HEADER_LINES
        // Compared with the title before this glance, which is null for a follow not yet named.
        return follow.title != beforeTitle
    }

    // Re-reads the file followed for the recording [id], if any, and publishes the result.
    private fun catchUp(id: String) {
        // The recording's log is the first follow whose recordingId matches; with none, nothing is
        // done.
        val file = followed.entries.firstOrNull { it.value.recordingId == id }?.key ?: return
        // A live, not backfill, read; the recording is already in watching, so read takes it in
        // full.
        read(file, false)
        // Unforced, so repeated catch-ups share the one-second driver throttle.
        refreshDrivers(force = false)
        // Published directly, since catchUp already runs on the loop.
        publish()
    }

    // Folds newly read transcript lines into the follow state. Lines before
    // [Followed.recordedTo] were already recorded and are only replayed to rebuild
    // state; steps from later lines are numbered and published.
    private fun notice(recording: StoredRecording, follow: Followed, lines: TranscriptTail.Lines) {
        // The recording's live state, created on first use.
        val state = active.getOrPut(recording.id) { Active(recording.id, follow.source) }
        // Numbering continues from the stored row, so live-only steps never reuse a stored seq.
        follow.lastSeq = max(follow.lastSeq, recording.lastSeq)
        // Only lines at or past recordedTo are new activity.
        val fresh = lines.lines.any { it.first >= follow.recordedTo }
        val changed = ArrayList<ReplayStepResponse>()
        // Offsets below recordedTo were seen on an earlier pass and only rebuild state.
        for ((offset, line) in lines.lines) {
            val replaying = offset < follow.recordedTo
            for (sub in follow.reader.read(line)) {
                // Only the follow and the live state are changed here; nothing goes to the store
                // but the read offset.
                when (sub) {
                    is ReplayRead.Meta -> sub.title?.let { follow.title = it; follow.aiTitle = true }
                    is ReplayRead.Turn -> {
                        // Places are kept per turn id; handOver uses them to pick terminal steps.
                        state.turnId = sub.id
                        follow.places[sub.id] = sub.where
                        follow.lastWhere = sub.where
                        // The first prompt names the follow until a real title arrives.
                        if (follow.title == null) follow.title = firstLine(sub.prompt)
                        follow.at = max(follow.at, sub.at)
                    }

                    is ReplayRead.TurnEnd -> {}
                    is ReplayRead.Step -> {
                        val s = sub.item
                        // Running edits and commands are tracked by step id; any other status, or
                        // another running category, removes the entry. The category is non-null
                        // once it matched the set.
                        if (s.status == "running") {
                            if (s.category in setOf("edit", "command")) state.running[s.id] =
                                Running(s.id, s.category!!, s.path)
                            else state.running.remove(s.id)
                        } else state.running.remove(s.id)
                        // Replayed steps update running state above but are neither numbered nor
                        // published.
                        if (replaying) continue
                        // A step id keeps its first number: with lastSeq 7, new step a gets 8, an
                        // update to a keeps 8, and new step b gets 9.
                        val seq = follow.seqs.getOrPut(s.id) { ++follow.lastSeq }
                        changed.add(ReplayStepResponse(seq, s.startedAt, s))
                        // The follow's time moves to the step's end, or its start while it still
                        // runs.
                        follow.at = max(follow.at, s.endedAt ?: s.startedAt)
                    }

                    is ReplayRead.Edit -> Unit
                    is ReplayRead.Usage -> Unit
                }
            }
        }

        // No title arrived from the log: ask the source.
        if (!follow.aiTitle) {
            // Asked only while no title from the log has marked it as the agent's own.
            follow.source.title(recording.sessionId)?.let {
                follow.title = it
                follow.aiTitle = true
            }
        }
        // Set to the tail offset, so the next pass treats only later lines as new.
        follow.recordedTo = follow.tail.offset
        if (fresh) state.lastAt = now()
        // Only readBytes is stored; the row's steps, turns and title stay as they were.
        store.updateRecording(recording.copy(readBytes = follow.tail.offset))

        // Publish the new steps on the recording's stream, opening it if needed.
        if (changed.isNotEmpty()) {
            // Steps are streamed as with kept recordings, opening the stream before the first
            // publish.
            if (!streams.isOpen(recording.id)) streams.open(recording.id)
            changed.forEach { streams.publish(recording.id, it) }
            handOver(recording, follow, changed)
        }

        // Live running state may have changed, so attribution is rebuilt.
        noteAttributions()
    }

    // A recording is kept unless stopped, once started or while recording is on for its workspace.
    private fun kept(r: StoredRecording) = !r.stopped && (r.started || recordingOnFor(r.workspace))

    // Returns the row to store, not a stored one: everything read so far counts as recorded, and
    // lastSeq moves past any number notice gave out, so with row lastSeq 3 and follow lastSeq 9
    // the next stored step gets 10.
    private fun startKeeping(follow: Followed, r: StoredRecording): StoredRecording {
        // Everything read so far counts as recorded from here on.
        follow.recordedTo = follow.tail.offset
        return r.copy(
            updatedAt = max(r.updatedAt, now()),
            readBytes = follow.tail.offset,
            lastSeq = maxOf(r.lastSeq, follow.lastSeq),
        )
    }

    // A log the source does not claim for this root, false or null alike, gets no follow and no
    // recording.
    private fun open(file: Path, source: AgentLogSource, session: String, root: Path, backfill: Boolean): Followed? {
        when (source.belongs(file, root)) {
            true -> {}
            false -> return null
            null -> return null
        }
        // A session keeps its one recording; only an unknown session creates a row.
        var r = store.findRecordingBySession(source.id, session)
        // New row: a random id, the source name as provisional title, the file's modification time
        // as start, falling back to now, and updatedAt 0 until steps arrive.
        if (r == null) {
            val t = now()
            r = StoredRecording(
                id = UUID.randomUUID().toString(),
                workspace = root.toString(),
                agent = source.id,
                sessionId = session,
                source = file.toString(),
                title = "${source.name} session",
                startedAt = runCatching { Files.getLastModifiedTime(file).toMillis() }.getOrDefault(t),
                updatedAt = 0L,
                // A new recording counts as started only when the log is fresh and no driver
                // holds this session.
                started = !backfill && driverOf(source.id, session) == null,
                createdAt = t,
            )
            // Inserted before the follow exists, so the follow always has a stored recording to
            // refer to.
            store.insertRecording(r)
        }
        // The tail starts at the file's beginning; bytes up to the stored read offset
        // are only replayed to rebuild state.
        val follow = Followed(source, r.id, TranscriptTail(file), source.reader(root), recordedTo = r.readBytes)
        // Later events for the same path reuse this follow and its tail position.
        followed[file] = follow
        return follow
    }

    // Folds one parsed event into the row and returns the updated copy; turn, step and
    // file-version rows are written to the store as side effects. Meta fields override only when
    // present, and startedAt only moves earlier.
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
            // Turn state is rebuilt even when replaying, so later steps and handovers know each
            // turn's place.
            state.turnId = read.id
            follow.places[read.id] = read.where
            follow.lastWhere = read.where
            // A replayed or already stored turn changes nothing, so reading the same log again
            // adds no duplicate turns.
            if (replaying || store.findTurn(r.id, read.id) != null) r
            else {
                // The new turn starts with firstSeq one past lastSeq and lastSeq equal to it, an
                // empty range until its steps extend it.
                store.saveTurn(StoredTurn(r.id, read.id, read.prompt, read.where, read.at, null, r.lastSeq + 1, r.lastSeq))
                // The first prompt becomes the title only for the first turn and only while no
                // agent title exists.
                r.copy(
                    turns = r.turns + 1,
                    updatedAt = max(r.updatedAt, read.at),
                    title = if (!r.aiTitle && r.turns <= 0) firstLine(read.prompt) else r.title,
                    places = r.places + read.where,
                )
            }
        }

        is ReplayRead.TurnEnd -> {
            // A turn's end only moves later; a replayed end is ignored.
            if (!replaying) store.findTurn(r.id, read.id)
                ?.let { store.saveTurn(it.copy(endedAt = max(it.endedAt ?: 0L, read.at))) }
            r
        }

        is ReplayRead.Step -> {
            // Running state is tracked for every step, replayed or not, so onChanges can attribute
            // disk edits to it.
            val s = read.item
            if (s.status == "running") {
                if (s.category in setOf("edit", "command")) state.running[s.id] =
                    Running(s.id, s.category!!, s.path)
                else state.running.remove(s.id)
            } else state.running.remove(s.id)
            if (replaying) r
            else {
                // A step seen before keeps its number; a new one takes the next.
                val known = store.findStepSeq(r.id, s.id)
                // With lastSeq 12, a new step gets 13 and raises the step count; an update to
                // stored step 9 keeps 9 and the count stays the same.
                val seq = known ?: (r.lastSeq + 1)
                store.saveStep(r.id, seq, s)
                val at = s.endedAt ?: s.startedAt
                // The step's turn stretches to cover this seq and its end time.
                store.findTurn(r.id, s.turnId)?.let {
                    store.saveTurn(it.copy(lastSeq = max(it.lastSeq, seq), endedAt = max(it.endedAt ?: 0L, at)))
                }
                // Added to changed so the caller streams it and may hand it over.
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
            // An absolute report replaces the totals, otherwise it adds: 100 in and 20 out plus a
            // delta of 50 and 10 gives 150 and 30.
            read.absolute -> r.copy(inputTokens = read.input, outputTokens = read.output)
            else -> r.copy(inputTokens = r.inputTokens + read.input, outputTokens = r.outputTokens + read.output)
        }

        is ReplayRead.Edit -> if (replaying) r else edited(r, state, read, follow.history)
    }

    // Records one edit the transcript reported as a file version. The after text comes from the
    // edit itself, from a diff applied to the last known text, or from disk; in history mode the
    // disk and the repository head are not used, and an edit without content is dropped.
    private fun edited(
        r: StoredRecording,
        state: Active,
        read: ReplayRead.Edit,
        history: Boolean,
    ): StoredRecording {
        // Without a folder no path can be made relative, so the row is returned unchanged.
        val root = folder ?: return r
        // Nothing outside the folder, links resolved, is this recording's to show.
        val abs = read.path.resolveWithin(root) ?: return r
        // Path elements joined with "/", so stored paths do not depend on the platform separator.
        val path = root.relativize(abs).joinToString("/")
        // The version already stored for this path, whose after text is the diff's base.
        val prior = store.findVersionAt(r.id, path)
        // The file's head text, not consulted when reading history.
        val head = { if (history) null else headText(root, path) }
        // A deletion wins over content, and full after text over a diff.
        val after: Text = when {
            read.deleted -> Text.Gone
            read.after != null -> Text.Kept(read.after)
            // Apply the diff to the last known text of the file; if that fails,
            // fall back to the file on disk.
            read.diff != null -> {
                // Base text for the diff: the stored after blob, else the log's before text, else
                // the repository head.
                val before = prior?.let { it.afterHash?.let(blobs::readBlob) } ?: read.before ?: head()
                // A null result means the diff could not be applied to that base.
                val applied = before?.let { Diffs.apply(it, read.diff) }
                // The applied text is recorded with the log's before text and flag, like any other
                // version.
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
                // In history mode a failed diff records nothing, since today's disk is not the
                // file as it was then.
                if (history) return r
                disk(abs)
            }
            // No content in the edit: when reading history the disk is not the file's state then.
            history -> return r
            else -> disk(abs)
        }
        // Both the disk fallback and the full-text and delete cases end here.
        return version(r, state, path, read.at, read.stepId, after, read.before, read.beforeKnown, head)
    }

    // --- file changes ---

    private fun onChanges(changes: List<FileChangeResponse>) {
        // Handles file changes reported for the folder: each is tied to a live kept recording by
        // pick, checked to lie inside the folder, and stored as a version with the file's disk
        // state as after text.
        val root = folder ?: return
        for (change in changes) {
            // Directories and blank paths are skipped.
            if (change.directory || change.path.isBlank()) continue
            // A change no live session can be tied to is not recorded.
            val state = pick(change.path) ?: continue
            var r = store.findRecording(state.recordingId) ?: continue
            if (!kept(r)) continue
            // Paths are resolved against the folder; one that cannot be parsed is skipped.
            val abs = runCatching { root.resolve(change.path).normalize() }.getOrNull() ?: continue
            // A lexical check first: paths that climb out with ".." stop here.
            if (!abs.startsWith(root)) continue
            // A link that leads out of the workspace is not followed.
            val escapes = Files.exists(abs) &&
                runCatching { !abs.toRealPath().startsWith(root) }.getOrDefault(true)
            if (escapes) continue
            // A reported deletion or a missing file is stored as gone; otherwise the disk content.
            val after = if (change.kind == "deleted" || !Files.exists(abs)) Text.Gone else disk(abs)
            // The step that most likely made the change: a running edit of this same path, else
            // any running command, else none.
            val last = state.running.values.firstOrNull {
                it.category == "edit" && it.path == change.path
            } ?: state.running.values.firstOrNull { it.category == "command" }
            // Kept to detect whether version inserted a row; a no-op leaves lastSeq unchanged.
            val before = r.lastSeq
            // The change time is used when positive, else now; a "created" change counts as a
            // known empty baseline.
            r = version(
                r,
                state,
                change.path,
                change.at.takeIf { it > 0 } ?: now(),
                last?.id,
                after,
                null,
                change.kind == "created",
            ) { headText(root, change.path) }
            // Only a new version is saved and published; a no-op change costs no store write.
            if (r.lastSeq != before) {
                store.updateRecording(r.copy(updatedAt = maxOf(r.updatedAt, now())))
                publishLater()
            }
        }
    }

    // Live means something running or activity within ACTIVE_MS. For example, A idle for 30 s is
    // left out; B last active 5 s ago and C running a command remain, and C is chosen because
    // commands rank before recency.
    private fun pick(path: String): Active? {
        val at = now()
        val live = active.values.filter { it.running.isNotEmpty() || at - it.lastAt <= ACTIVE_MS }
        return live.firstOrNull { s -> s.running.values.any { it.category == "edit" && it.path == path } }
            ?: live.firstOrNull { s -> s.running.values.any { it.category == "command" } }
            ?: live.maxByOrNull { it.lastAt }
    }

    // Returns the path only if it stays under root once links are resolved; trailing parts that
    // do not exist yet are re-attached to the nearest existing ancestor.
    private fun Path.resolveWithin(root: Path): Path? {
        // For example, with root /w and path /link/new/f.txt where /link leads to /w/sub and new
        // does not exist yet: neither check below matches, /link/new cannot be resolved, /link
        // resolves to /w/sub, and re-attaching new and f.txt gives /w/sub/new/f.txt, which is
        // inside.
        val normalized = normalize()
        if (normalized.startsWith(root)) {
            return normalized
        }
        // A path that exists is resolved through its links and accepted when the result lies under
        // root.
        runCatching { normalized.toRealPath() }.getOrNull()?.let { real ->
            if (real.startsWith(root)) {
                return real
            }
        }
        // Walks up from the parent, collecting missing names front first, until some ancestor
        // resolves.
        var existing: Path? = normalized.parent
        val tail = ArrayDeque<Path>()
        normalized.fileName?.let { tail.addFirst(it) }
        while (existing != null) {
            val real = runCatching { existing.toRealPath() }.getOrNull()
            if (real != null) {
                var resolved: Path = real
                tail.forEach { part -> resolved = resolved.resolve(part) }
                resolved = resolved.normalize()
                // The re-attached path is normalized, so ".." among the missing names cannot climb
                // above root unnoticed.
                return if (resolved.startsWith(root)) resolved else null
            }
            existing.fileName?.let { tail.addFirst(it) }
            existing = existing.parent
        }
        // No ancestor resolved at all, so nothing can be checked.
        return null
    }

    // Reads a file's text; files over 4 MiB, unreadable files and files with a NUL byte
    // in their first 8000 bytes are recorded by size only.
    private fun disk(file: Path): Text {
        // A missing path or a directory counts as gone.
        if (!Files.isRegularFile(file)) return Text.Gone
        val size = runCatching { Files.size(file) }.getOrDefault(0L)
        // Above MAX_TEXT_BYTES only the size is kept; a size that cannot be read counts as 0.
        if (size > MAX_TEXT_BYTES) return Text.NotKept(size)
        // A file that cannot be read is recorded by size only.
        val bytes = runCatching { Files.readAllBytes(file) }.getOrNull() ?: return Text.NotKept(size)
        // A NUL byte in the first 8000 bytes marks the file as binary.
        if (bytes.take(8000).any { it == 0.toByte() }) return Text.NotKept(size)
        // Decoded as UTF-8 whatever the file's real encoding.
        return Text.Kept(String(bytes, Charsets.UTF_8))
    }

    /**
      * The per-file change log for one file: orders the file's events and stores the
      * kept before/after sides plus the delta.
      *
      * @param head returns the file's baseline text; invoked only when no earlier version
      *   exists and the before text is not already known.
      */
    private fun version(
        r: StoredRecording,
        state: Active,
        path: String,
        at: Long,
        stepId: String?,
        after: Text,
        logBefore: String?,
        knownBefore: Boolean,
        head: () -> String?,
    ): StoredRecording {
        // The stored version for this path, which a new version follows and is compared with.
        val existing = store.findVersionAt(r.id, path)
        val kept = after as? Text.Kept
        // The after text is stored as a blob before the comparison; equal text gives an equal
        // hash.
        val afterHash = kept?.let { blobs.storeBlob(it.text) }

        if (existing != null) {
            // A no-op is a delete following a delete, or the same content hash again.
            val noop = if (after is Text.Gone) existing.kind == "delete"
            else afterHash != null && existing.afterHash == afterHash
            if (noop) {
                // A no-op can still add what was missing: a step id, or a baseline that only the
                // log now knows.
                if ((existing.stepId == null && stepId != null) || (!existing.beforeKnown && knownBefore)) {
                    val withStepId = existing.copy(stepId = existing.stepId ?: stepId)
                    val merged =
                        if (!existing.beforeKnown && knownBefore) {
                            // Only the added and removed counts of the diff are used.
                            val (_, added, removed) = Diffs.lines(logBefore, kept?.text)
                            withStepId.copy(
                                kind = if (logBefore == null) "add" else "update",
                                beforeHash = logBefore?.let { blobs.storeBlob(it) },
                                beforeKnown = true,
                                added = added,
                                removed = removed,
                            )
                        } else withStepId
                    // Updated in place, keeping its seq, so numbering does not move.
                    store.updateVersion(merged)
                }
                // Returned unchanged, so callers see an unchanged lastSeq and publish nothing.
                return r
            }
        }

        val before: String?
        val beforeKnown: Boolean
        // Baseline order: the stored version's after text, then the log's before text, then the
        // head lookup.
        when {
            existing != null -> {
                before = existing.afterHash?.let { blobs.readBlob(it) }
                // A stored delete means the file was absent, a known empty baseline; a stored
                // version kept by size only leaves the baseline unknown.
                beforeKnown = existing.kind == "delete" || existing.afterHash != null
            }
            // The log vouches for its before text, even a null one meaning the file did not exist.
            knownBefore -> { before = logBefore; beforeKnown = true }
            else -> {
                // The only place head is called, so history mode and known baselines never touch
                // the repository.
                val h = head()
                if (h != null) { before = h; beforeKnown = true } else { before = null; beforeKnown = false }
            }
        }

        // Nothing tracked yet and the file is absent both before and after: drop it.
        if (existing == null && after is Text.Gone && beforeKnown && before == null) return r

        // Gone after is a delete; a known absent baseline is an add; anything else, unknown
        // baselines included, is an update.
        val kind =
            when {
                after is Text.Gone -> "delete"
                beforeKnown && before == null -> "add"
                else -> "update"
            }
        // Counts need both sides: with an unknown baseline or a size-only after text they stay 0
        // and 0.
        val (_, added, removed) =
            if (beforeKnown && after !is Text.NotKept) Diffs.lines(before, kept?.text)
            else Triple("", 0, 0)

        // Versions share one numbering with steps, so with lastSeq 40 the version gets 41 and the
        // next step 42.
        val seq = r.lastSeq + 1
        // The before text is stored as its own blob, so replay can show both sides of the change.
        store.insertVersion(
            StoredVersion(
                recordingId = r.id,
                seq = seq,
                at = at,
                path = path,
                kind = kind,
                stepId = stepId,
                beforeHash = before?.let { blobs.storeBlob(it) },
                beforeKnown = beforeKnown,
                afterHash = afterHash,
                size = (after as? Text.NotKept)?.size,
                added = added,
                removed = removed,
            )
        )
        // The current turn stretches to cover this version's seq.
        state.turnId?.let { tid ->
            store.findTurn(r.id, tid)?.let { t -> store.saveTurn(t.copy(lastSeq = maxOf(t.lastSeq, seq))) }
        }
        // Raising lastSeq is how callers learn that a version was inserted.
        return r.copy(updatedAt = maxOf(r.updatedAt, at), lastSeq = seq)
    }

    // Re-list the session drivers at most once a second unless forced.
    private fun refreshDrivers(force: Boolean) {
        // Within a second of the last listing the refresh is deferred: calls at 0 ms run, one at
        // 300 ms schedules a forced refresh about 1300 ms, and one at 600 ms finds it already
        // scheduled.
        val nowT = now()
        if (!force && nowT - driversAt < DRIVERS_MS) {
            // Keep one refresh pending so a finished session's work is not missed.
            if (!trailing) {
                // The delayed refresh goes through the work channel, so it too runs on the loop.
                trailing = true
                scope.launch {
                    delay(DRIVERS_MS)
                    work.trySend(Work.Call {
                        trailing = false
                        refreshDrivers(true)
                    })
                }
            }
            return
        }
        // Forced and unthrottled refreshes both restart the one-second window.
        driversAt = nowT
        // A source whose driver listing fails counts as having no live sessions.
        drivers = (sources.associate { source ->
            source.id to runCatching { source.drivers() }.getOrElse { emptyMap() }
        })
        // A replay whose session is gone from the driver index has ended.
        for (activeEntry in active.values) {
            // Only recordings with an open stream need an end notice.
            if (!streams.isOpen(activeEntry.recordingId)) continue
            val stored = store.findRecording(activeEntry.recordingId) ?: continue
            // The session has no driver any more, so its stream gets the END_SEQ step that ends
            // it.
            if (driverOf(stored.agent, stored.sessionId) == null) {
                streams.publish(
                    activeEntry.recordingId,
                    end(ENDED)
                )
            }
        }
        // The live list follows the new driver set.
        publish()
    }

    // Reads the seen snapshot, so it gives the same answer from any thread.
    private fun driverOf(agent: String, session: String): SessionDriver? =
        seen.get().drivers[agent]?.get(session)

    // Where the session is driven: the driver's own location, else the follow's last turn place,
    // else the only distinct place; with several places and nothing else known it is "terminal".
    private fun whereOf(
        driver: SessionDriver,
        recordingId: String,
        places: Collection<String>
    ): String = driver.where
        ?: followed.values.firstOrNull { it.recordingId == recordingId }?.lastWhere
        ?: (places.distinct().singleOrNull() ?: "terminal")

    // Coalesce bursts of publish requests into one queued publish.
    private fun publishLater() {
        // Many requests before the queued Call runs collapse into one publish.
        if (publishPending) return
        publishPending = true
        work.trySend(Work.Call {
            // Cleared before publishing, so a request made during publish queues a fresh one.
            publishPending = false
            publish()
        })
    }

    /**
      * Publish the recordings of sessions with a known driver that belong to the
      * open folder, and drop watches on recordings no longer listed.
      */
    private fun publish() {
        // The list holds only sessions with a driver and a stored recording in this folder; a
        // driver of another folder's session is skipped.
        val root = folder ?: return
        val recordings = drivers.flatMap { (agent, drv) ->
            drv.keys.mapNotNull { store.findRecordingBySession(agent, it) }
        }.filter { it.workspace == root.toString() }
        // Live state is merged in, then the newest update comes first.
        published.value = responses(recordings)
            .map { withLive(it) }
            .sortedByDescending { it.updatedAt }
        // Ids that left the list leave watching too, so a later follow or handover can queue a
        // catch-up for them again.
        if (watching.isNotEmpty()) watching.retainAll(recordings.map { it.id }.toSet())
    }

    /**
      * Merge the followed log's live state (title, places, turns, driver
      * location) into a recording response.
      */
    private fun withLive(response: ReplayRecordingResponse): ReplayRecordingResponse {
        // A kept recording's stored row is already complete, so it is returned as is.
        if (response.recording) return response
        val follow = followed.values.firstOrNull { it.recordingId == response.id } ?: return response
        // Places from the store and from the follow, without repeats, in sorted order.
        val places = (response.places + follow.places.values).distinct().sorted()
        // The follow's title is used only while the recording has no stored turns; the turn count
        // is at least the number of turn ids the follow has seen.
        return response.copy(
            title = if (response.turns > 0) response.title else follow.title ?: response.title,
            turns = maxOf(response.turns, follow.places.size),
            driver = response.driver?.let {
                // The driver location is only re-derived while the session still has a driver.
                val drv = driverOf(response.agent, response.sessionId)
                if (drv != null) whereOf(drv, response.id, places) else it
            },
            updatedAt = maxOf(response.updatedAt, follow.at),
            places = places,
            lastSeq = maxOf(response.lastSeq, follow.lastSeq)
        )
    }

    /**
      * Record per-source attribution from each active source's running calls.
      */
    private fun noteAttributions() {
        // One entry per active recording: its source, last activity, paths of running edits and
        // whether a command runs.
        attributions.set(active.values.map { e ->
            Attribution(
                agent = e.source.id,
                name = e.source.name,
                lastAt = e.lastAt,
                editing = e.running.values.filter {
                    it.category == "edit"
                }.mapNotNull { it.path }.toSet(),
                // Whether any command call is running.
                commanding = e.running.values.any {
                    it.category == "command"
                }
            )
        })
    }

    // The agent tab is mapped to the first source that has it; with none, the answer is null.
    override fun drivenFrom(agentTab: String, sessionId: String): String? {
        val agent = sources.firstOrNull { it.agentTab == agentTab }?.id ?: return null
        return published.value
            .firstOrNull { it.agent == agent && it.sessionId == sessionId }
            ?.driver
    }

    // Looks the session up in the store, so recordings that are not live are found too.
    override fun recordingOf(agentTab: String, sessionId: String): String? {
        val agent = sources.firstOrNull { it.agentTab == agentTab }?.id ?: return null
        return store.findRecordingBySession(agent, sessionId)?.id
    }

    // Same lookup as drivenFrom.
    public fun driverFor(agentTab: String, sessionId: String): String? {
        val agentId = sources.firstOrNull { it.agentTab == agentTab }?.id ?: return null
        return published.value
            .firstOrNull { it.agent == agentId && it.sessionId == sessionId }
            ?.driver
    }

    // Same lookup as recordingOf.
    public fun recordingIdFor(agentTab: String, sessionId: String): String? {
        val agentId = sources.firstOrNull { it.agentTab == agentTab }?.id ?: return null
        return store.findRecordingBySession(agentId, sessionId)?.id
    }

    /** Who most plausibly caused this edit. */
    override fun attribute(path: String, at: Long): Pair<String, String>? {
        // Reads one snapshot, so the three checks below see the same list.
        val all = attributions.get()
        // An agent editing the path first, then one running a command, then the one
        // most recently active within the last 20 seconds.
        val chosen = all.firstOrNull { path in it.editing }
            ?: all.firstOrNull { it.commanding }
            ?: all.filter { at - it.lastAt <= ACTIVE_MS }.maxByOrNull { a -> a.lastAt }
        // Returns the agent id and display name of the chosen entry.
        return chosen?.let { a -> Pair(a.agent, a.name) }
    }

    // Only sources with an agent tab can hand over; others return at once.
    private fun handOver(recording: StoredRecording, follow: Followed, changed: List<ReplayStepResponse>) {
        val tab = follow.source.agentTab ?: return
        // Only steps from turns that took place in the terminal are handed over.
        val commands = changed.map { entity -> entity.item }.filter { item -> follow.places[item.turnId] == "terminal" }
        // Steps from turns outside the terminal produce no handover.
        if (commands.isEmpty()) return
        // The recording response carries the follow's live state, as the live list does.
        handed.tryEmit(
            ReplayHandover(
                withLive(responses(listOf(recording)).first()),
                tab,
                recording.sessionId,
                recording.model,
                commands,
            )
        )
    }

    // Looks the recording up in the store, then in the unsaved history, and refuses one from
    // another folder.
    override suspend fun handover(id: String): ReplayHandover? = io {
        // checkNotNull with no open folder runs its lambda, which throws not found.
        val workspace = checkNotNull(currentRoot()) { notFound() }
        val stored = store.findRecording(id)
        // A terminal-history entry has no stored row and is found by the id the history list gave
        // it.
        val recording = stored ?: history.get()[id]
        if (recording == null || recording.workspace != workspace.toString()) notFound()

        val source = sources.firstOrNull { agent -> agent.id == recording.agent }
        val tab = source?.agentTab
        // A recording whose source has no agent tab cannot be handed over at all.
        if (source == null || tab == null) {
            throw ReplayApiException(
                "REPLAY_NOT_CONNECTABLE",
                "The Agent tab cannot drive ${source?.name ?: recording.agent} yet. " +
                    "Its sessions are recorded and play back in Replays.",
            )
        }

        // A recording that was never stored is read from its log, which must belong to
        // this workspace, and is only handed over if it has terminal steps.
        if (stored == null) {
            // The log must still belong to this folder, so a stale history entry cannot point
            // elsewhere.
            if (source.belongs(Path.of(recording.source), workspace) != true) notFound()
            val snapshot = fromLog(recording, source, tab)?.takeIf { handover -> handover.steps.isNotEmpty() } ?: notFound()
            // The folder is checked again, since it may have changed while the log was read.
            if (currentRoot() != workspace) notFound()
            return@io snapshot
        }

        // Not kept: the store holds no steps for it, so the log is read directly.
        if (!kept(recording)) {
            // Start watching a published recording, once.
            if (published.value.any { response -> response.id == id } && watching.add(id)) work.trySend(Work.Call { catchUp(id) })

            val snapshot = fromLog(recording, source, tab)
            if (snapshot != null) return@io snapshot
        }

        // Steps are handed over only from turns that took place in the terminal.
        val terminal = store.listTurns(id).filter { turn ->
            turn.place == "terminal"
        }.map { turn -> turn.id }.toSet()
        // Pages are read while they come back full: 2,300 steps give 1,000, 1,000 and 300, and the
        // short page ends it.
        val items = generateSequence(store.listSteps(id, 0, HANDOVER_PAGE)) { page ->
            if (page.size < HANDOVER_PAGE) null else store.listSteps(id, page.last().seq, HANDOVER_PAGE)
        }.flatten().map { step -> step.item }.filter { item ->
            item.turnId in terminal
        }.toList()

        ReplayHandover(
            responses(listOf(recording)).first(), tab, recording.sessionId, recording.model, items,
        )
    }

    /**
     * A session read from its log instead of from what we stored.
     */
    private fun fromLog(recording: StoredRecording, source: AgentLogSource, tab: String): ReplayHandover? {
        // Reads the log from its start with a fresh tail and reader; nothing is stored or
        // streamed.
        val file = Path.of(recording.source)
        if (!Files.isRegularFile(file)) return null
        val workspace = Path.of(recording.workspace)
        val reader = source.reader(workspace)

        val places = HashMap<String, String>()
        // Insertion order keeps steps in first-seen order, while a later event for the same step
        // id replaces its item.
        val steps = LinkedHashMap<String, AgentItemResponse>()
        var named: String? = null
        var prompt: String? = null
        var model: String? = recording.model

        // Lines are taken with no replay cut-off, so every step in the log counts.
        for ((_, line) in TranscriptTail(file).read().lines) for (event in reader.read(line)) {
            when (event) {
                is ReplayRead.Turn -> {
                    places[event.id] = event.where
                    if (prompt == null) prompt = firstLine(event.prompt)
                }
                is ReplayRead.Step -> steps[event.item.id] = event.item
                is ReplayRead.Meta -> {
                    event.title?.let { value -> named = value }
                    event.model?.let { value -> model = value }
                }
                else -> {}
            }
        }

        // The source's title wins, then the log's meta title, then the first prompt, then the
        // stored title.
        val title = source.title(recording.sessionId) ?: named ?: prompt ?: recording.title
        val response = responses(listOf(recording.copy(title = title, model = model))).first()
        // Only steps from terminal turns are handed over.
        val commands = steps.values.filter { step -> places[step.turnId] == "terminal" }
        return ReplayHandover(response, tab, recording.sessionId, model, commands)
    }


    // Past terminal sessions: stored recordings with a terminal place, plus unsaved sessions found
    // in the logs within retention, kept only when ended and not linked to an agent session.
    override suspend fun terminalHistory(): List<ReplayRecordingResponse> = io {
        val workspace = checkNotNull(currentRoot()) { return@io emptyList() }
        // At most 200 stored recordings, with the live ones passed so the store can rank them.
        val saved = store.listRecordings(workspace.toString(), RecordingFilter(), null, liveIds(workspace.toString()), 200)
        val terminal = saved.filter { recording -> "terminal" in recording.places }
        val since = now() - retentionDays * DAY_MS
        // Only logs whose session has no stored recording are turned into history entries.
        val logged = TerminalLogHistory.read(workspace, sources, since) { source, session ->
            store.findRecordingBySession(source.id, session) == null
        }
        // The workspace may have changed while the logs were read.
        if (currentRoot() != workspace) return@io emptyList()

        // Replaced whole, so handover and openRecording find exactly what this list returned.
        history.set(logged.associateBy { recording -> recording.id })

        // Entries read from logs have no stored row to delete.
        val recent = responses(terminal) + responses(logged).map { response -> response.copy(deletable = false) }
        recent.filter { response ->
            response.status == "ended" && response.agentSessionId == null
        }.sortedByDescending { response -> response.startedAt }
    }

    override suspend fun recordings(
        filter: RecordingFilter,
        after: String?,
        limit: Int,
    ): ReplayRecordingsPageResponse =
        io {
                // Without a folder the page is empty.
                val path = currentRoot()
                if (path == null) return@io ReplayRecordingsPageResponse(emptyList(), null, 0, emptyList())
                val workspace = path.toString()
                // The page size is clamped to between 1 and MAX_PAGE.
                val size = limit.coerceIn(1, AgentReplay.MAX_PAGE)
                val cursor = RecordingCursor.decode(after)
                // Live recording ids; the store lists them apart so they lead the first page.
                val boosted = liveIds(workspace)
                // Live recordings lead the first page only, newest first.
                val first = cursor == null && after.isNullOrEmpty()
                // The first page alone gets the live recordings listed in front of the paged rows.
                val head = if (first) responses(store.listRecordingsIn(workspace, filter, boosted)) else emptyList()
                // One row more than the page is asked for, to learn whether another page exists:
                // limit 20 fetches 21, shows 20 and builds the cursor from the 20th.
                val tail =
                    store.listRecordings(
                        workspace,
                        filter,
                        if (first) null else cursor,
                        boosted,
                        limit = size + 1,
                    )
                val shown = tail.take(size)
                ReplayRecordingsPageResponse(
                    recordings =
                        head.sortedWith(
                            compareByDescending<ReplayRecordingResponse> { it.updatedAt }
                                .thenByDescending { it.id },
                        ) + responses(shown),
                    nextCursor =
                        if (tail.size > size) {
                            // The cursor holds the last shown row's update time and id, the order
                            // the store pages by.
                            val last = shown.last()
                            RecordingCursor(last.updatedAt, last.id).encode()
                        } else {
                            null
                        },
                    total = store.countRecordingsMatching(workspace, filter),
                    agents =
                        store.listAgents(workspace).map { agent ->
                            ReplayAgentNameResponse(
                                id = agent,
                                name = sources.firstOrNull { it.id == agent }?.name ?: agent,
                            )
                        },
                )
            }

    // Ids are listed on IO, then removed through delete on the worker.
    override suspend fun deleteMatching(filter: RecordingFilter): Int {
        val ids = io {
            val path = currentRoot() ?: throw ReplayApiException(
                "REPLAY_NO_FOLDER",
                "Open a folder first: its recordings are what is deleted.")
            store.listRecordingIdsMatching(path.toString(), filter)
        }
        // delete skips ids whose rows vanished in between.
        delete(ids)
        // The count is of matched ids, not of rows delete actually removed.
        return ids.size
    }

    // Built from the seen snapshot, so it can run off the loop.
    private fun liveIds(workspace: String): List<String> =
        seen.get().drivers.flatMap { (agent, group) ->
            group.keys.mapNotNull { session ->
                store.findRecordingBySession(agent, session)?.takeIf { it.workspace == workspace }?.id
            }
        }

    override suspend fun recording(id: String): ReplayDetailResponse =
        io {
                // A missing recording is not found, raised as a 404.
                val row = store.findRecording(id) ?: return@io notFound()
                // Baseline-lost marks versions whose before text was unknown.
                ReplayDetailResponse(
                    recording = responses(listOf(row)).first(),
                    turns =
                        store.listTurns(id).map { t ->
                            ReplayTurnResponse(
                                turn = t.id,
                                prompt = t.prompt,
                                place = t.place,
                                at = t.at,
                                endedAt = t.endedAt,
                                firstSeq = t.firstSeq,
                                lastSeq = t.lastSeq,
                            )
                        },
                    files =
                        store.listVersions(id).map { v ->
                            ReplayFileVersionResponse(
                                seq = v.seq,
                                at = v.at,
                                path = v.path,
                                kind = v.kind,
                                step = v.stepId,
                                added = v.added,
                                removed = v.removed,
                                baselineLost = !v.beforeKnown,
                            )
                        },
                    lastSeq = row.lastSeq,
                )
            }

    override suspend fun steps(id: String, after: Long, limit: Int): ReplayStepsResponse =
        io {
                store.findRecording(id) ?: return@io notFound()
                // The limit is clamped to 1..1000; a request for 5000 gets at most 1000.
                val page = store.listSteps(id, after, limit.coerceIn(1, 1000))
                // A full page reports its last seq as the next start; a short one reports none.
                ReplayStepsResponse(
                    steps = page,
                    nextAfter = if (page.size == limit.coerceIn(1, 1000)) page.last().seq else null,
                )
            }

    override fun followSteps(id: String, after: Long): Flow<Pair<Long, ReplayStepResponse>> {
        // A recording counts as newly live only on the first call, since watching.add is false
        // once the id is in the set.
        val live = published.value.any { it.id == id } && watching.add(id)
        // Otherwise it is the existing stream, or an empty flow when there is none.
        return if (!live) streams.follow(id, after) ?: emptyFlow()
        else
            flow {
                // Bring the stream up to date before following it.
                call { catchUp(id) }
                // A live recording with no step yet gets its stream now, so its first steps reach
                // this follower.
                if (!streams.contains(id)) streams.open(id)
                val own = streams.follow(id, after)
                if (own != null) emitAll(own)
            }
    }

    override suspend fun file(id: String, path: String, seq: Long): ReplayFileResponse =
        io {
                store.findRecording(id) ?: return@io notFound()
                // The version at exactly this seq for the path.
                val version = store.findVersionAt(id, path, seq)
                // No change at this seq: the file then equals the before side of the next version,
                // and with no next version the baseline counts as known.
                if (version == null) {
                    val next = store.findVersionAfter(id, path, seq)
                    val before = next?.beforeHash?.let(blobs::readBlob)
                    return@io ReplayFileResponse(
                        path = path,
                        seq = seq,
                        before = before,
                        content = before,
                        baselineKnown = next == null || next.beforeKnown,
                        at = null,
                    )
                }
                val before = version.beforeHash?.let(blobs::readBlob)
                val after = version.afterHash?.let(blobs::readBlob)
                // The baseline is known for a delete or when after text was kept; a size-only
                // version shows no content.
                ReplayFileResponse(
                    path = path,
                    seq = seq,
                    before = before,
                    content = after,
                    baselineKnown = version.kind == "delete" || version.afterHash != null,
                    size = version.size,
                    at = version.seq,
                )
            }

    override suspend fun star(id: String, starred: Boolean): ReplayRecordingResponse =
        call {
            // Runs on the worker and returns the starred row's response.
            val row = store.findRecording(id) ?: return@call notFound()
            store.updateRecording(row.copy(starred = starred))
            responses(listOf(row.copy(starred = starred))).first()
        }

    override suspend fun delete(ids: List<String>) {
        call {
            // Ids already gone are left out.
            val known = ids.filter { store.findRecording(it) != null }
            // Forget before sweeping, so store.listKnownHashes() no longer holds the removed recordings'
            // hashes and their blobs are freed.
            forget(known)
            // Run after forget, so hashes of the removed rows are no longer listed and their blobs
            // go.
            blobs.deleteUnreferenced(store.listKnownHashes())
            // The live list drops any deleted recording.
            publish()
        }
    }

    override suspend fun settings(request: ReplaySettingsRequest): ReplaySetupResponse {
        call {
            // Settings belong to a folder, so without one the call fails on the worker and the
            // failure reaches the caller.
            val dir = folder ?: throw ReplayApiException(
                "REPLAY_NO_FOLDER",
                "Open a folder first: recording is set per folder.",
            )
            // Each flag missing from the request keeps its stored value.
            val (recording, connect) = store.getFlags(dir.toString())
            // Nothing the client did not ask to change is touched, toggle by toggle.
            store.saveFlags(dir.toString(), request.recording ?: recording, request.alwaysConnect ?: connect)

            // Only a real change of alwaysConnect does anything; switching it on reads every
            // followed log at once, one failure not stopping the rest.
            if (request.alwaysConnect != null && request.alwaysConnect != connectAll) {
                connectAll = request.alwaysConnect == true
                if (connectAll) followed.keys.toList().forEach { runCatching { read(it, backfill = false) } }
            }

            // Turning keeping off ends what was started in this folder.
            if (request.recording == false) {
                // Every recording of this folder stops counting as started, so with recording off
                // none stays kept.
                store.clearStarted(dir.toString())
                recordingOn = false
                publish()
            }
            // Turning keeping on keeps from now on: what the sources already hold
            // is skipped.
            if (request.recording == true && !recording) {
                // Every followed log is read in full first, so each recording is up to date before
                // the mode changes.
                followed.keys.toList().forEach { runCatching { read(it, backfill = false, wholeFile = true) } }
                // Collected while recording is still off, so only recordings not yet kept are
                // listed and advanced.
                val opened = followed.values.mapNotNull { follow ->
                    store.findRecording(follow.recordingId)
                        ?.takeUnless { kept(it) }
                        ?.let { follow to it }
                }
                // The mode changes before the waiting follows are started.
                recordingOn = true
                // With recording on, kept now holds for each unstopped one; startKeeping marks
                // everything read so far as recorded.
                opened.forEach { (follow, r) ->
                    if (kept(r)) store.updateRecording(startKeeping(follow, r))
                }
                // Logs not followed are marked read to their end.
                skipToEnd(dir)
                publish()
            }
        }
        // The answer is the setup as it stands after the change.
        return setup()
    }

    /**
     * Marks everything the sources have already written as read, recording
     * nothing.
     */
    private fun skipToEnd(dir: Path) {
        // Retention days in milliseconds.
        val cutoff = now() - retentionDays * DAY_MS
        // Sessions of each source's logs within retention are marked read to their current size,
        // so turning recording on does not record their past.
        sources.forEach { source ->
            val files = runCatching { source.logs(dir, cutoff) }.getOrDefault(emptyList())
            files.forEach { file ->
                val session = source.sessionOf(file, dir) ?: return@forEach
                // An unreadable size counts as 0.
                val size = runCatching { Files.size(file) }.getOrDefault(0L)
                val existing = store.findRecordingBySession(source.id, session)
                // Followed sessions were already handled with startKeeping.
                if (existing != null && followed.values.any { it.recordingId == existing.id }) return@forEach
                if (existing != null) {
                    // readBytes only moves forward.
                    store.updateRecording(existing.copy(readBytes = maxOf(existing.readBytes, size)))
                } else {
                    val stamp = now()
                    store.insertRecording(
                        StoredRecording(
                            id = UUID.randomUUID().toString(),
                            workspace = dir.toString(),
                            agent = source.id,
                            sessionId = session,
                            source = file.toString(),
                            title = source.name + " session",
                            startedAt = stamp,
                            createdAt = stamp,
                            readBytes = size,
                            updatedAt = stamp,
                        ),
                    )
                }
            }
        }
    }

    override suspend fun clear(all: Boolean): ReplaySetupResponse {
        call {
            val dir = folder
            // Clearing every folder's recordings is an explicit ask: the caller has to
            // pass it, an absent folder is not read as "all".
            if (!all && dir == null) {
                throw ReplayApiException(
                    "REPLAY_NO_FOLDER",
                    "Open a folder first: its recordings are what is cleared.",
                )
            }
            // A null workspace lists the ids of every folder's recordings.
            forget(store.listRecordingIds(if (all) null else dir.toString()))
            // Blobs no remaining recording refers to are swept.
            blobs.deleteUnreferenced(store.listKnownHashes())
            // The live list drops any cleared recording.
            publish()
        }
        return setup()
    }

    // Deletes the recordings and drops the follows that fed them.
    private fun forget(ids: List<String>) {
        // Removes rows, raw logs, live state and follows for the given ids; a Log event for the
        // same file later goes through open again.
        val gone = ids.toSet()
        ids.forEach {
            // Live step streams get an "ended" event before their recording is deleted.
            if (streams.isOpen(it)) {
                // Followers get the ended step before the row disappears.
                streams.publish(it, endStep(ENDED))
            }
            store.deleteRecording(it)
            raw.delete(it)
            active.remove(it)
        }
        // Follows feeding any removed recording are dropped.
        followed.entries.removeIf { it.value.recordingId in gone }
        // The removed recordings' running items leave attribution too.
        noteAttributions()
    }

    // Reads flags for the current root; with none both flags are off and the folder count is 0.
    override suspend fun setup(): ReplaySetupResponse = io {
        val dir = currentRoot()
        val (recording, connect) = dir?.let { store.getFlags(it.toString()) } ?: (false to false)
        ReplaySetupResponse(
            sources = sources.mapNotNull { runCatching { it.setup() }.getOrNull() },
            recording = recording,
            alwaysConnect = connect,
            folder = dir?.toString(),
            recordings = dir?.let { store.countRecordingsInWorkspace(it.toString()) } ?: 0,
            savedRecordings = store.countRecordingsInWorkspace(),
            cacheBytes = footprint(),
            retentionDays = retentionDays,
        )
    }

    /** Stops a recording, or resumes keeping it, and returns its refreshed response. */
    override suspend fun stop(id: String, stopped: Boolean): ReplayRecordingResponse = call {
        // Runs on the worker; a missing recording fails with not found.
        val r = store.findRecording(id) ?: notFound()
        val follow = followed.values.firstOrNull { it.recordingId == id }
        // Stopping sets stopped and clears started, so kept is false from now on.
        if (stopped) {
            store.updateRecording(r.copy(stopped = true, started = false))
        } else {
            // Read the followed log through before resuming.
            follow?.let { read(it.tail.file, backfill = false, wholeFile = true) }
            // Re-read, since the full read above may have updated the row.
            var updated = store.findRecording(id) ?: r
            updated = updated.copy(stopped = false, started = true)
            // A followed log resumes at the tail's offset; for an unfollowed one readBytes moves
            // up to the file's current size.
            updated = if (follow != null) {
                startKeeping(follow, updated)
            } else {
                // Count at least as many bytes as the source file holds, when it can still be read.
                val savedBytes = maxOf(updated.readBytes, runCatching { Files.size(Path.of(updated.source)) }.getOrDefault(0L))
                updated.copy(updatedAt = maxOf(updated.updatedAt, now()), readBytes = savedBytes)
            }
            store.updateRecording(updated)
        }
        // Published on the loop, then the fresh row is returned with its live state.
        publish()
        withLive(responses(listOf(store.findRecording(id) ?: r)).first())
    }

    /** Forgets recordings older than [retentionDays], then sweeps blobs no longer referenced. */
    private fun sweep() {
        // Recordings older than the retention window are forgotten.
        val cutoff = now() - retentionDays * DAY_MS
        val old = store.listRecordingsOlderThan(cutoff)
        // With nothing old, blobs are not swept.
        if (old.isEmpty()) return
        forget(old.map { it.id })
        // Blobs are swept after forget, once the removed hashes are no longer known.
        blobs.deleteUnreferenced(store.listKnownHashes())
    }

    /**
     * Builds the responses for [recordings], with file stats from the store and live state from
     * each session's driver when it has one.
     */
    private fun responses(recordings: List<StoredRecording>): List<ReplayRecordingResponse> {
        // File counts, lines added and lines removed per recording, in one store query; a
        // recording with no versions gets zeros.
        val counts = store.summarizeVersions(recordings.map { it.id })
        return recordings.map { r ->
            val source = sources.find { it.id == r.agent }
            // A driver makes the status live and supplies the busy flag, pid and process start
            // time.
            val driver = driverOf(r.agent, r.sessionId)
            val (files, added, removed) = counts[r.id] ?: Triple(0, 0, 0)
            // updatedAt is never earlier than startedAt, and controllable needs an interactive
            // command-line driver in the terminal with a pid.
            ReplayRecordingResponse(
                id = r.id, agent = r.agent, agentName = source?.name ?: r.agent, sessionId = r.sessionId,
                title = r.title, cwd = r.cwd, branch = r.branch, model = r.model, agentVersion = r.agentVersion,
                startedAt = r.startedAt, updatedAt = maxOf(r.updatedAt, r.startedAt),
                status = if (driver != null) "live" else "ended",
                driver = driver?.let { whereOf(it, r.id, r.places) }, busy = driver?.busy ?: false,
                sessionStatus = driver?.status,
                pid = driver?.pid,
                runningSince = driver?.started,
                controllable = driver?.isInteractiveCli(r, r.places) ?: false,
                turns = r.turns, steps = r.steps, files = files, added = added, removed = removed,
                inputTokens = r.inputTokens, outputTokens = r.outputTokens,
                places = r.places.sorted(),
                agentSessionId = source?.agentTab?.let { linked(it, r.sessionId) },
                starred = r.starred, imported = r.imported, lastSeq = r.lastSeq, recording = kept(r),
            )
        }
    }

    /** Whether a session's recording is switched on for its working directory. */
    private fun recordingOnFor(workspace: String): Boolean {
        // The current folder is answered from the snapshot; any other folder from its stored
        // flags.
        val current = seen.get()
        return if (workspace == current.folder?.toString()) current.recordingOn
        else store.getFlags(workspace).first
    }

    /** The root with symlinks resolved, or null when it is unset or cannot be resolved. */
    private fun currentRoot(): Path? {
        // Resolved afresh on each call, unlike folder, which changes only when Follow runs.
        return root()?.let { path -> runCatching { path.toRealPath() }.getOrNull() }
    }

    // A title of at most TITLE_CHARS: a 100-character first line becomes its first 79 characters,
    // trimmed, plus an ellipsis; a blank text gives "Session".
    private fun firstLine(text: String): String {
        val line = text.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: return "Session"
        return if (line.length <= TITLE_CHARS) line else line.take(TITLE_CHARS - 1).trimEnd() + "…"
    }

    // Thrown with status 404.
    private fun notFound(): Nothing =
        throw ReplayApiException("REPLAY_NOT_FOUND", "That recording no longer exists.", 404)

    /** Runs blocking work on the IO dispatcher. Cancellation-aware. */
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO) { block() }

    /**
     * Runs a whole mutating operation on the worker, waiting for its result. Exceptions — e.g.
     * [ReplayApiException] — are delivered back to the caller.
     */
    private suspend fun <T> call(block: () -> T): T {
        // Completed by the loop with the block's result or failure.
        val done = CompletableDeferred<T>()
        // The block runs on the worker, and runCatching hands any failure, ReplayApiException
        // included, back to the waiting caller instead of throwing on the worker.
        work.send(Work.Call(block = {
            runCatching(block)
                .onSuccess { done.complete(it) }
                .onFailure { done.completeExceptionally(it) }
        }))
        // Suspends until the loop runs the block; on a closed work channel send throws instead.
        return done.await()
    }

    // The closed flag first, so a Follow still queued does nothing; closing the channels ends the
    // loop, then the scope and the store go.
    override fun close() {
        closed.set(true)
        watchers.forEach { runCatching { it.close() } }
        work.close()
        backfills.close()
        scope.cancel()
        runCatching { store.close() }
    }

    // Runs on the worker, like every other path that reads followed state.
    override suspend fun listRecordingsPage(
        filter: RecordingFilter,
        cursor: String?,
        limit: Int,
    ): ReplayRecordingsPageResponse =
        call { listRecordings(limit, cursor, filter) }

    // Runs on IO: it reads logs and the store but changes neither follows nor rows.
    override suspend fun listAllRecordings(): List<ReplayRecordingResponse> = io { listTerminalRecordings() }

    // Through the worker, since opening a recording may create rows and follows.
    override suspend fun getRecording(id: String): ReplayRecordingResponse = call { openRecording(id) }

    // Without a folder the count is 0.
    override suspend fun countRecordings(filter: RecordingFilter): Int =
        io { currentRoot()?.let { store.countRecordingsMatching(it.toString(), filter) } ?: 0 }

    // Runs on IO; any catch-up it needs is queued for the worker.
    override suspend fun requestHandover(id: String): ReplayHandover = io { handoverFor(id) }

    // The layout create uses: the database beside the replay folder, blobs and raw logs inside it.
    override fun resolveStoragePath(home: String, fileName: String): String =
        Path.of(home).resolve(fileName).toString()

    // Places files inside the replay folder, the same place create keeps blobs and raw logs.
    override fun resolveCachePath(home: String, fileName: String): String =
        Path.of(home).resolve("replay").resolve(fileName).toString()

    // Clears the open folder's recordings only; without a folder the call fails.
    override suspend fun clearRecordings() {
        call { clearRecordings(this, false) }
    }

    override suspend fun getRecordingDetail(id: String): ReplayDetailResponse {
        // The check runs on IO and the import on the worker; the detail is then read from the
        // store.
        if (io { store.findRecording(id)?.let(::needsImport) == true }) {
            call { importRecording(id) }
        }
        return getRecordingDetailInternal(id)
    }

    // An imported recording whose transcript has not been read yet.
    private fun needsImport(recording: StoredRecording): Boolean = recording.imported && recording.readWith < StoredRecording.READING

    // Rebuilds an imported recording from its raw lines: contents are deleted, counters reset, and
    // every line is applied as new, so turns, steps and versions are stored afresh.
    private fun importRecording(id: String) {
        val folder = folder ?: return
        // Only a recording of the open folder that still needs import is rebuilt.
        val r = store.findRecording(id)?.takeIf { needsImport(it) && it.workspace == folder.toString() } ?: return
        val agent = sources.firstOrNull { it.id == r.agent } ?: return
        // A session with a live driver is left as it is.
        if (driverOf(agent.id, r.sessionId) != null) return
        // Raw lines that cannot be read count as none.
        val lines = runCatching { raw.readLines(id) }.getOrElse { emptyList() }
        // With no raw lines the recording is marked read with nothing rebuilt.
        if (lines.isEmpty()) {
            store.updateRecording(r.copy(readWith = StoredRecording.READING))
            return
        }
        // Cleared before applying, so the same seqs can be stored again.
        store.deleteRecordingContents(id)
        // The old follow and live state are dropped; the rebuild uses its own.
        followed.entries.removeIf { it.value.recordingId == id }
        active.remove(id)
        val path = Path.of(r.source)
        // A fresh follow with recordedTo 0 and history off, so no line counts as replayed.
        val handle = Followed(agent, id, TranscriptTail(path), agent.reader(folder), 0L)
        val state = Active(id, agent)
        val steps = ArrayList<ReplayStepResponse>()
        // Counters start over, and apply raises them again as it goes.
        var row = r.copy(turns = 0, steps = 0, lastSeq = 0L, inputTokens = 0L, outputTokens = 0L, places = emptySet())
        for (line in lines) {
            for (event in handle.reader.read(line)) {
                row = apply(row, handle, state, event, false, steps)
            }
        }
        // The current reading mark is saved, so needsImport is false from now on.
        store.updateRecording(row.copy(readWith = StoredRecording.READING))
        // Blobs only the old contents referred to are freed.
        blobs.deleteUnreferenced(store.listKnownHashes())
        noteAttributions()
    }

    // Runs on IO.
    private suspend fun getRecordingDetailInternal(id: String): ReplayDetailResponse = io<ReplayDetailResponse>() { loadDetail(id) }

    // Runs on IO.
    override suspend fun listSteps(
        id: String,
        after: Long,
        limit: Int,
    ): ReplayStepsResponse = io<ReplayStepsResponse>() { getSteps(id, limit, after) }

    override fun streamSteps(
        id: String,
        after: Long,
    ): Flow<Pair<Long, ReplayStepResponse>> {
        // A recording with a stream is served from it.
        if (streams.contains(id)) return streams.stream(id, after) ?: emptyFlow()
        // A recording missing from the live list gets no stream.
        if (published.value.none { it.id == id }) return emptyFlow()
        // The flow is cold: the watch and `catchUp` happen only when it is collected.
        return flow<Pair<Long, ReplayStepResponse>>() {
            watching.add(id)
            call { catchUp(id) }
            if (!streams.contains(id)) streams.open(id)
            emitAll(streams.stream(id, after) ?: emptyFlow())
        }
    }

    // Reads the file as it is on disk now, not a stored version.
    override suspend fun downloadFile(id: String, path: String, seq: Long): ReplayFileResponse = io<ReplayFileResponse>() { loadFile(id, path, seq) }

    private fun loadFile(recordingId: String, relative: String, seq: Long): ReplayFileResponse {
        // Files are resolved against the workspace of the stored recording with this id.
        val workspace = store.findRecording(recordingId)?.workspace
            ?: return ReplayFileResponse(path = relative, seq = seq, truncated = false, status = true)
        // The recording's workspace is resolved through links; when that fails, its absolute
        // normalized form is used.
        val base = runCatching { Path.of(workspace).toRealPath() }.getOrElse { runCatching { Path.of(workspace).toAbsolutePath().normalize() }.getOrNull() }
        val absolute = base?.let { runCatching { it.resolve(relative).normalize() }.getOrNull() }
        // `Path.startsWith` compares whole path elements; a string-prefix compare would also accept siblings like `$base-other/...`.
        if (base != null && absolute != null && absolute.startsWith(base)) {
            // An existing path whose real location leaves the workspace returns an empty response.
            if (Files.exists(absolute)) {
                val escapes = runCatching { !absolute.toRealPath().startsWith(base) }.getOrDefault(true)
                if (escapes) return ReplayFileResponse(path = relative, seq = seq, truncated = false, status = true)
            }
            // Text files return their content as both sides; large or binary ones only their size;
            // missing ones nothing.
            return when (val load = disk(absolute)) {
                is Text.Kept -> ReplayFileResponse(path = relative, seq = seq, content = load.text, before = load.text, status = true)
                is Text.NotKept -> ReplayFileResponse(path = relative, seq = seq, truncated = false, size = load.size, status = true)
                Text.Gone -> ReplayFileResponse(path = relative, seq = seq, status = true)
            }
        }
        // A path outside the workspace, or one that cannot be resolved, returns no content.
        return ReplayFileResponse(path = relative, seq = seq, truncated = false, status = true)
    }

    // Saved is the starred flag.
    override suspend fun setRecordingSaved(id: String, saved: Boolean): ReplayRecordingResponse = call { setPinned(id, saved) }

    // A missing recording is not found.
    override suspend fun listDecisions(recordingId: String): List<StoredDecision> = io<List<StoredDecision>>() { listDecisionsFor(recordingId) }

    // The decision here is never null, so storeDecision returns a stored decision and the non-null
    // assertion holds.
    override suspend fun recordDecision(
        recordingId: String,
        turnId: String,
        decision: String,
        reason: String,
    ): StoredDecision = call<StoredDecision>() { storeDecision(this, recordingId, turnId, decision, reason)!! }

    override suspend fun deleteRecordings(ids: List<String>) {
        call { pruneRecordings(this, ids) }
    }

    // Changes only the recording flag; alwaysConnect keeps its stored value.
    override suspend fun updateSetup(enabled: Boolean): ReplaySetupResponse {
        call { applySettings(this, ReplaySettingsRequest(recording = enabled)) }
        return getSetup()
    }

    override suspend fun getSetup(): ReplaySetupResponse = io { buildSetupResponse(this) }

    // Applies both flags through the worker, then reads the setup.
    override suspend fun configureSetup(request: ReplaySettingsRequest): ReplaySetupResponse {
        call { applySettings(this, request) }
        return getSetup()
    }

    // Hidden stops a recording; not hidden resumes keeping it.
    override suspend fun setRecordingHidden(id: String, hidden: Boolean): ReplayRecordingResponse =
        call { updateRecording(this, id, hidden) }

    /**
     * canTerminate runs only after all the cheaper conditions hold.
     */
    private fun SessionDriver.isInteractiveCli(recording: StoredRecording, places: Collection<String>): Boolean =
        pid != null &&
            entrypoint == "cli" && kind == "interactive" &&
            whereOf(this, recording.id, places) == "terminal" && canTerminate()


    // Same path as handover, on IO: look up by store or history, refuse other folders and sources
    // without an agent tab, read unsaved or unkept sessions from their logs, and otherwise collect
    // stored terminal steps.
    private fun handoverFor(id: String): ReplayHandover {
        val root = currentRoot() ?: notFound()
        val stored = store.findRecording(id)
        val recording = (stored ?: history.get()[id])
            ?.takeIf { it.workspace == root.toString() }
            ?: notFound()
        val agent = sources.firstOrNull { it.id == recording.agent }
        val agentTab = agent?.agentTab ?: throw ReplayApiException(
            "REPLAY_NOT_CONNECTABLE",
            "The Agent tab cannot drive " + (agent?.name ?: recording.agent) +
                " yet. Its sessions are recorded and play back in Replays.",
        )

        // Not in the store yet: only a live handover from this root is possible.
        if (stored == null) {
            // The log must belong to this root; null counts as no.
            if (agent.belongs(Path.of(recording.source), root) != true) notFound()
            val handover = fromLog(recording, agent, agentTab)
                ?.takeIf { it.steps.isNotEmpty() }
                ?: notFound()
            // The root is checked again after reading, since it may have changed meanwhile.
            if (currentRoot() != root) notFound()
            return handover
        }

        if (!kept(recording)) {
            val listed = published.value.any { it.id == id }
            // The add fails when the id is already queued, so each recording gets at most one
            // pending catch-up. Recordings not in the published list are never queued.
            if (listed && watching.add(id)) {
                work.trySend(Work.Call { catchUp(id) })
            }
            // When the log can be read its snapshot is returned; otherwise the stored steps are
            // used.
            fromLog(recording, agent, agentTab)?.let { return it }
        }

        val terminalTurns = store.listTurns(id)
            .filter { it.place == "terminal" }
            .map { it.id }
            .toSet()
        // Pages are read until one comes back empty: 2,300 steps take pages of 1,000, 1,000 and
        // 300, then one empty query.
        val items = generateSequence(store.listSteps(id, 0L, HANDOVER_PAGE)) { page ->
            page.lastOrNull()?.let { last ->
                store.listSteps(id, last.seq, HANDOVER_PAGE).takeIf { it.isNotEmpty() }
            }
        }
            .flatten()
            .map { it.item }
            .filter { it.turnId in terminalTurns }
            .toList()
        return ReplayHandover(
            responses(listOf(recording)).first(),
            agentTab,
            recording.sessionId,
            recording.model,
            items,
        )
    }


    // Past terminal sessions, stored and read from logs, newest update first; log-only entries are
    // flagged as coming from terminal history.
    private fun listTerminalRecordings(): List<ReplayRecordingResponse> {
        val folder = currentRoot() ?: return emptyList()
        val workspace = folder.toString()

        val stored = store.listRecordings(
            workspace,
            RecordingFilter(),
            null,
            liveIds(workspace),
            200,
        ).filter { it.places.contains("terminal") }

        // Sessions with a stored recording are left to the stored list.
        val history = TerminalLogHistory.read(
            folder,
            sources,
            now() - retentionDays * DAY_MS,
        ) { agent, sessionId -> store.findRecordingBySession(agent.id, sessionId) == null }

        // The folder may have changed while the logs were read.
        if (currentRoot() != folder) return emptyList()

        // Replaced whole, so later handovers and opens see just these entries.
        this.history.set(history.associateBy { it.id })

        return (responses(stored) + responses(history).map {
            it.copy(imported = false, fromTerminalHistory = true)
        })
            .filter { it.status == "ended" && it.agentSessionId == null }
            .sortedByDescending { it.updatedAt }
    }

    // Pages recordings for the worker-side API; the first page is the one with no cursor, and its
    // live recordings are sorted by update time, then id ascending.
    private fun listRecordings(
        limit: Int,
        cursorToken: String?,
        filter: RecordingFilter,
    ): ReplayRecordingsPageResponse {
        val folder = currentRoot()
            ?: return ReplayRecordingsPageResponse(
                recordings = emptyList(),
                nextCursor = null,
                total = 0,
                agents = emptyList(),
            )

        val workspace = folder.toString()
        // The page size is clamped to between 1 and MAX_PAGE.
        val pageSize = limit.coerceIn(1, AgentReplay.MAX_PAGE)
        val cursor = RecordingCursor.decode(cursorToken)
        val ids = liveIds(workspace)

        // Only the first page carries the pinned recordings ahead of the paged ones.
        val pinned = if (cursor == null) {
            responses(store.listRecordingsIn(workspace, filter, ids))
        } else {
            emptyList()
        }
        // One extra row shows whether another page follows.
        val rows = store.listRecordings(workspace, filter, cursor, ids, pageSize + 1)
        val pageRecs = rows.take(pageSize)
        val nextCursor = if (rows.size > pageSize) {
            val last = pageRecs.last()
            RecordingCursor(last.updatedAt, last.id).encode()
        } else {
            null
        }

        val result = pinned.sortedWith(
            compareByDescending<ReplayRecordingResponse> { it.updatedAt }.thenBy { it.id },
        ) + responses(pageRecs)

        return ReplayRecordingsPageResponse(
            recordings = result,
            nextCursor = nextCursor,
            total = store.countRecordingsMatching(workspace, filter),
            agents = store.listAgents(workspace).map { agentId ->
                ReplayAgentNameResponse(
                    id = agentId,
                    name = sources.firstOrNull { it.id == agentId }?.name ?: agentId,
                )
            },
        )
    }

    // Turns a listed session into a kept recording: one that already has content or a live driver
    // is returned as is, otherwise its log is read from the start into a fresh or cleared row.
    private fun openRecording(id: String): ReplayRecordingResponse {
        // Without a folder the recording is not found.
        val folder = folder ?: notFound()

        val found = store.findRecording(id)
        val stored = (found ?: history.get()[id])
            ?.takeIf { it.workspace == folder.toString() }
            ?: notFound()

        // A recording whose agent has no source here is not found.
        val agent = sources.firstOrNull { it.id == stored.agent } ?: notFound()

        // A history entry may match a stored session by its session id.
        val existing = found ?: store.findRecordingBySession(agent.id, stored.sessionId)

        // Existing recordings with content or a live session are reused as they are.
        if (existing != null &&
            (existing.turns > 0 || existing.steps > 0 || driverOf(agent.id, existing.sessionId) != null)
        ) {
            // Returned with the follow's live state merged in.
            return withLive(responses(listOf(existing)).first())
        }

        // The log path is made absolute and normalized, as followed keys are.
        val source = Path.of(stored.source).toAbsolutePath().normalize()
        // A null from belongs counts as a refusal, just like false.
        if (!Files.isRegularFile(source) || agent.belongs(source, folder) != true) {
            notFound()
        }

        // The old follow goes, so read opens a new one from the start of the log.
        followed.remove(source)

        // Old steps and versions are cleared before the full read.
        if (existing != null && existing.lastSeq > 0L) {
            store.deleteRecordingContents(existing.id)
        }

        // The log's modification time, falling back to now.
        val sourceMtime = runCatching {
            Files.getLastModifiedTime(source).toMillis()
        }.getOrDefault(now())

        // An existing row restarts at seq 0 and byte 0; a new row copies the history entry's
        // title, start and places.
        val updated = existing?.copy(
            startedAt = minOf(existing.startedAt, sourceMtime),
            started = true,
            lastSeq = 0L,
            readBytes = 0L,
        ) ?: StoredRecording(
            id = UUID.randomUUID().toString(),
            workspace = folder.toString(),
            agent = agent.id,
            sessionId = stored.sessionId,
            source = source.toString(),
            title = stored.title,
            startedAt = stored.startedAt,
            places = stored.places,
            started = true,
            updatedAt = now(),
            createdAt = now(),
        )

        if (existing == null) {
            store.insertRecording(updated)
        } else {
            store.updateRecording(updated)
        }

        // Read as a backfill and in full; with readBytes 0 no line is replayed, so everything is
        // stored.
        read(source, true, true)

        // With recording off for the folder, the started flag is cleared here once read has run.
        if (!recordingOn) {
            // The full read stored everything; clearing started then stops keeping new lines while
            // recording is off.
            val imported = store.findRecording(updated.id)
            if (imported != null) {
                store.updateRecording(imported.copy(started = false))
            }
        }

        // Publish is queued, since the live list may now show this recording.
        publishLater()
        return withLive(
            responses(listOf(store.findRecording(updated.id) ?: notFound())).first()
        )
    }

    // The stored row, its turns and its file versions; baselineLost marks versions whose before
    // text was unknown.
    private fun loadDetail(id: String): ReplayDetailResponse {
        val recording = store.findRecording(id) ?: notFound()

        val turns = store.listTurns(id).map { ReplayTurnResponse(it.id, it.prompt, it.place, it.at, it.endedAt, it.firstSeq, it.lastSeq) }

        val versions = store.listVersions(id).map { ReplayFileVersionResponse(it.seq, it.at, it.path, it.kind, it.stepId, it.added, it.removed, !it.beforeKnown, it.afterUnknown) }

        return ReplayDetailResponse(
            recording = responses(listOf(recording)).first(),
            turns = turns,
            files = versions,
            lastSeq = recording.lastSeq,
        )
    }

    // One row more than the page, clamped to 1..1000, shows whether a next page exists.
    private fun getSteps(recordingId: String, limit: Int, cursor: Long): ReplayStepsResponse {
        store.findRecording(recordingId) ?: notFound()

        val pageSize = limit.coerceIn(1, 1000)
        val responses = store.listSteps(recordingId, cursor, pageSize + 1)
        val pageSteps = responses.take(pageSize)

        return ReplayStepsResponse(
            steps = pageSteps,
            nextAfter = if (responses.size > pageSize) pageSteps.last().seq else null,
        )
    }

    // Pinned is the starred flag.
    private fun setPinned(id: String, pinned: Boolean): ReplayRecordingResponse {
        val recording = store.findRecording(id) ?: notFound()

        val updated = recording.copy(starred = pinned)

        store.updateRecording(updated)

        return responses(listOf(updated)).first()
    }

    // A missing recording is not found, rather than answered with an empty list.
    private fun listDecisionsFor(recordingId: String): List<StoredDecision> {
        if (store.findRecording(recordingId) == null) {
            notFound()
        }

        return store.listDecisions(recordingId)
    }

    // Live state of one recording, held only on the loop and in attributions.
    private class Active(val recordingId: String, val source: AgentLogSource) {
        /**
         * Time of the last new stored lines or live glance; pick and attribute compare it with
         * ACTIVE_MS.
         */
        var lastAt: Long = 0L
        /**
         * The turn the latest event belonged to; versions extend its seq range.
         */
        var turnId: String? = null
        /**
         * Running edit and command steps by id; insertion order decides which one onChanges and
         * pick find first.
         */
        val running = LinkedHashMap<String, Running>()
    }

    // Snapshot of one active recording, kept so attribute can run off the loop.
    private data class Attribution(
        val agent: String,
        val name: String,
        val lastAt: Long,
        val editing: Set<String>,
        val commanding: Boolean,
    )

    // Follow state of one log file: its tail, reader and the offset up to which lines were already
    // recorded.
    private class Followed(
        val source: AgentLogSource,
        val recordingId: String,
        val tail: TranscriptTail,
        var reader: TranscriptReader,
        var recordedTo: Long,
        val places: HashMap<String, String> = HashMap(),
    ) {
        /**
         * Place of the latest turn, used by whereOf when the driver gives none.
         */
        var lastWhere: String? = null
        /**
         * Set by read; true while a backfill reads a session with no driver.
         */
        var history: Boolean = false
        /**
         * Title for a session not kept, shown by withLive while the recording has no stored turns.
         */
        var title: String? = null
        /**
         * True once the log or the source named the session.
         */
        var aiTitle: Boolean = false
        /**
         * Latest event time seen, merged into updatedAt by withLive.
         */
        var at: Long = 0L
        /**
         * Highest number given out by notice for steps streamed but not stored.
         */
        var lastSeq: Long = 0L
        /**
         * Numbers given to step ids by notice, so an updated step keeps its number.
         */
        val seqs = HashMap<String, Long>()
        /**
         * True once glance settled the title; later glances skip the read.
         */
        var headed: Boolean = false
    }


    // Immutable, so one reference swap publishes all three values at once.
    private data class Seen(
        val folder: Path?, val recordingOn: Boolean, val drivers: Map<String, Map<String, SessionDriver>>,
    )

    /** The raw content of one kept file, or why there is not one. */
    private sealed interface Text {
        /**
         * Text small enough and not binary, as read.
         */
        data class Kept(val text: String) : Text

        /**
         * Too large, unreadable or binary: only the size is kept.
         */
        data class NotKept(val size: Long) : Text

        /**
         * The file is absent.
         */
        data object Gone : Text
    }

    /** An item in flight: its id, its category and an optional path. */
    private data class Running(val id: String, val category: String, val path: String?)

    /** A unit of work handled by the replay. */
    sealed interface Work {
        /**
         * A log file that changed; the path is already absolute and normalized.
         */
        class Log(val file: Path) : Work

        /** A file to backfill, tagged with the generation it was created under. */
        data class Backfill(val file: Path, val generation: Int) : Work

        /**
         * Forces a driver refresh.
         */
        data object Drivers : Work

        /** The files the agent changed. */
        data class Changes(val changes: List<FileChangeResponse>) : Work

        /**
         * Re-checks the root folder.
         */
        data object Follow : Work

        /** Runs the given block. */
        class Call(val block: () -> Unit) : Work
    }

    // Constants and helpers shared by the class; the private helpers take the replay explicitly.
    companion object {
        /**
         * Recordings older than this many days are swept.
         */
        const val RETENTION_DAYS = 90
        /**
         * The only decision values accepted.
         */
        private val DECISION_LABELS = setOf("reviewed", "follow-up")

    /**
     * Saves a reviewed or follow-up decision on a turn, or deletes it when the decision is null; a
     * missing turn fails with 404.
     */
    private fun storeDecision(
        replay: DefaultAgentReplay,
        recordingId: String,
        turnId: String,
        decision: String?,
        comment: String
    ): StoredDecision? {
        val recording = replay.store.findRecording(recordingId) ?: replay.notFound()
        if (replay.store.findTurn(recordingId, turnId) == null) {
            throw ReplayApiException("REPLAY_TURN_NOT_FOUND", "That prompt is no longer in the recording.", 404)
        }
        if (decision == null) {
            replay.store.deleteDecision(recordingId, turnId)
            return null
        }
        if (decision !in DECISION_LABELS) {
            throw ReplayApiException("REPLAY_BAD_DECISION", "A question is reviewed or needs follow-up.")
        }
        // The recording's lastSeq at decision time is stored, tying the decision to how far the
        // recording had got.
        val stored = StoredDecision(
            recordingId = recordingId,
            turnId = turnId,
            state = decision,
            note = comment,
            lastSeq = recording.lastSeq,
            updatedAt = replay.now()
        )
        replay.store.saveDecision(stored)
        return stored
    }

    /**
     * Removes the given recordings that are still stored, then the blobs
     * no recording references any more.
     */
    @Suppress("UnusedPrivateMember", "TooGenericExceptionCaught")
    private fun pruneRecordings(replay: DefaultAgentReplay, ids: List<String>) {
        // Ids whose rows are already gone are left out.
        val stored = ids.filter { id -> replay.store.findRecording(id) != null }
        replay.forget(stored)
        // This must follow forget, so the hashes of removed recordings are no longer
        // listed as known.
        replay.blobs.deleteUnreferenced(replay.store.listKnownHashes())
        // The live list drops the removed recordings.
        replay.publish()
    }

    /** Every recording in the open folder, or every recording there is. */
    @Suppress("UnusedPrivateMember", "TooGenericExceptionCaught")
    private fun clearRecordings(replay: DefaultAgentReplay, all: Boolean) {
        // Without all, a missing folder fails instead of clearing everything.
        val root = replay.folder
        if (!all && root == null) {
            throw ReplayApiException("REPLAY_NO_FOLDER", "Open a folder first: its recordings are what is cleared.")
        }
        // A null workspace lists every folder's recording ids.
        val ids = replay.store.listRecordingIds(if (all) null else root?.toString())
        replay.forget(ids)
        replay.blobs.deleteUnreferenced(replay.store.listKnownHashes())
        replay.publish()
    }

    /**
     * Same answer as setup, plus the current time.
     */
    @Suppress("UnusedPrivateMember", "TooGenericExceptionCaught")
    private fun buildSetupResponse(replay: DefaultAgentReplay): ReplaySetupResponse {
        // Flags for the current root, or both off without one.
        val root = replay.currentRoot()
        val (recording, connect) =
            root?.let { rootPath -> replay.store.getFlags(rootPath.toString()) } ?: (false to false)
        // An agent whose setup cannot be read is left out.
        val sources = replay.sources.mapNotNull { agent -> runCatching { agent.setup() }.getOrNull() }
        return ReplaySetupResponse(
            sources = sources,
            recording = recording,
            alwaysConnect = connect,
            folder = root?.toString(),
            recordings = root?.let { rootPath -> replay.store.countRecordingsInWorkspace(rootPath.toString()) } ?: 0,
            savedRecordings = replay.store.countRecordingsInWorkspace(),
            nowMs = replay.now(),
            retentionDays = replay.retentionDays
        )
    }

    /**
     * Apply a change of the open folder's two settings, and whatever
     * follows from it.
     */
    @Suppress("UnusedPrivateMember", "TooGenericExceptionCaught")
    private fun applySettings(replay: DefaultAgentReplay, request: ReplaySettingsRequest) {
        // Same steps as settings: store the flags, apply a changed alwaysConnect, then switch
        // recording off or on.
        val root = replay.folder ?: throw ReplayApiException("REPLAY_NO_FOLDER", "Open a folder first: recording is set per folder.")
        // Previous values fill in flags missing from the request.
        val (previousRecording, previousConnect) = replay.store.getFlags(root.toString())
        replay.store.saveFlags(
            workspace = root.toString(),
            recording = request.recording ?: previousRecording,
            alwaysConnect = request.alwaysConnect ?: previousConnect
        )

        // Only a real change of alwaysConnect does anything.
        if (request.alwaysConnect != null && request.alwaysConnect != replay.connectAll) {
            replay.connectAll = request.alwaysConnect == true
            // Turned on: connect every watched file; a failing one does not stop the rest.
            if (replay.connectAll) {
                val paths = replay.followed.keys.toList()
                paths.forEach { file -> runCatching { replay.read(file, backfill = false) } }
            }
        }

        // Switching off clears started for the whole folder, so no recording stays kept.
        if (request.recording == false) {
            replay.store.clearStarted(root.toString())
            replay.recordingOn = false
            replay.publish()
        }

        // Turned on: catch every watched file up, then save the recordings
        // that were not live before recording is switched on and are live after it.
        if (request.recording == true && !previousRecording) {
            // Every followed log is read in full first; a failing one does not stop the rest.
            replay.followed.keys.toList()
                .forEach { file -> runCatching { replay.read(file, false, true) } }
            // Taken before recording is switched on, on purpose. Built after it, the list would also hold
            // recordings that were already live, and those would be advanced too.
            val savable = replay.followed.values.mapNotNull { follow ->
                replay.store.findRecording(follow.recordingId)?.takeIf { recording -> !replay.kept(recording) }
                    ?.let { recording -> follow to recording }
            }
            // The mode changes only after savable was built.
            replay.recordingOn = true
            // kept now holds for each recording not stopped; startKeeping marks everything read so
            // far as recorded.
            savable.forEach { (follow, recording) ->
                if (replay.kept(recording)) {
                    replay.store.updateRecording(replay.startKeeping(follow, recording))
                }
            }
            // Logs not followed are marked read to their end.
            replay.skipToEnd(root)
            replay.publish()
        }
    }

    /** Stop, or resume keeping; then the recording as the store holds it. */
    @Suppress("UnusedPrivateMember", "TooGenericExceptionCaught")
    private fun updateRecording(
        replay: DefaultAgentReplay,
        id: String,
        hidden: Boolean
    ): ReplayRecordingResponse {
        // Hidden stops the recording; otherwise keeping resumes from the log's current end.
        val recording = replay.store.findRecording(id) ?: replay.notFound()
        // The follow feeding this recording, if any.
        val follow = replay.followed.values.firstOrNull { watched -> watched.recordingId == id }
        when {
            hidden -> {
                // Stopping only flips the flags; nothing is caught up.
                replay.store.updateRecording(recording.copy(stopped = true, started = false))
            }
            else -> {
                // Catch up to live before keeping from there.
                if (follow != null) replay.read(follow.tail.file, false, true)
                // Re-read, since the full read above may have updated the row.
                val current = replay.store.findRecording(id) ?: recording
                // Resuming clears stopped and sets started, so kept holds again.
                val resumed = current.copy(stopped = false, started = true)
                replay.store.updateRecording(
                    if (follow != null) {
                        replay.startKeeping(follow, resumed)
                    } else {
                        // Nothing watches it: move the read position up to
                        // the file's current size, if that is further.
                        // A missing or unreadable file counts as size 0, so readBytes is kept.
                        // For example, readBytes 500 with a file of 800 gives 800, and with no
                        // file it stays 500. updatedAt never moves backwards.
                        val size = runCatching { Files.size(Path.of(resumed.source)) }.getOrDefault(0L)
                        resumed.copy(
                            updatedAt = maxOf(resumed.updatedAt, replay.now()),
                            readBytes = maxOf(resumed.readBytes, size)
                        )
                    }
                )
            }
        }
        // The live list is refreshed before the row is returned.
        replay.publish()
        val after = replay.store.findRecording(id) ?: recording
        // The stored row with the follow's live state merged in.
        return replay.responses(listOf(after)).first().let { replay.withLive(it) }
    }


        /** Steps read per page when a handover collects its terminal steps. */
        const val HANDOVER_PAGE = 1_000
        /**
         * Logs changed within this many days are backfilled when a folder is followed.
         */
        const val BACKFILL_DAYS = 3
        /**
         * Seq of the end step that closes a stream.
         */
        const val END_SEQ = -1L
        /**
         * The reason text given with end steps.
         */
        const val ENDED = "ended"
        /**
         * Milliseconds in a day.
         */
        private const val DAY_MS = 86_400_000L
        /**
         * A session counts as active for 20 seconds after its last activity.
         */
        private const val ACTIVE_MS = 20_000L
        /**
         * Unforced driver listings run at most once per second.
         */
        private const val DRIVERS_MS = 1_000L
        /**
         * glance reads at most this many lines.
         */
        private const val HEADER_LINES = 200
        private const val PAGE = 1_000
        /**
         * 4 MiB, which is 4,194,304 bytes; larger files are recorded by size only.
         */
        const val MAX_TEXT_BYTES = 4L * 1024 * 1024

        /**
         * Titles longer than this are cut and end in an ellipsis.
         */
        private const val TITLE_CHARS = 80

        /** The closing notice of a replay, carrying why it ended. */
        fun end(reason: String): ReplayStepResponse =
            ReplayStepResponse(
                END_SEQ, 0L,
                AgentItemResponse(id = "end", summary = "", kind = "notice", detail = reason, startedAt = 0L)
            )

        // Closing marker step carrying a notice text.
        fun endStep(message: String): ReplayStepResponse =
            ReplayStepResponse(
                END_SEQ,
                0L,
                AgentItemResponse(
                    id = "end",
                    sessionId = "",
                    kind = "notice",
                    summary = message,
                    startedAt = 0L,
                ),
            )

        // Content of a file at the repository's current head, or null when there is none.
        fun readAtHead(root: Path, file: String): String? =
            runCatching {
                // A missing repository or head gives null, and any failure gives null too.
                GitRepository.open(root)?.use { repo ->
                    repo.head()?.let { revision -> repo.read(revision, file) }
                }
            }.getOrNull()

        /**
         * Lays out storage under dataDir: the database at replay.db, blobs and raw logs inside the
         * replay folder. The footprint adds that folder's size to the database and its side files.
         */
        fun create(dataDir: Path, context: AgentContext, rootProvider: () -> Path): DefaultAgentReplay {
            val replayDir = dataDir.resolve("replay")
            val databaseFile = dataDir.resolve("replay.db")
            val store = ReplayStore.open(databaseFile)
            val blobs = BlobStore(replayDir.resolve("blobs"))
            val recordings = RecordingStore(replayDir.resolve("raw"))
            return DefaultAgentReplay(
                rootProvider,
                store,
                blobs,
                recordings,
                SourceFactory.createSources(context),
                {
                    // The replay folder plus the database and its WAL/SHM side files.
                    directorySize(replayDir) +
                        listOf(databaseFile, Path.of("$databaseFile-wal"), Path.of("$databaseFile-shm"))
                            .sumOf { file -> runCatching { Files.size(file) }.getOrDefault(0L) }
                },
            )
        }

        /**
         * Sums the sizes of every file walked; a failing walk returns what was counted until then.
         */
        private fun directorySize(dir: Path): Long {
            if (!Files.isDirectory(dir)) return 0L
            var total = 0L
            runCatching {
                Files.walkFileTree(dir, object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        total += attrs.size()
                        return FileVisitResult.CONTINUE
                    }
                })
            }
            return total
        }

        /** Contents of [path] at HEAD of the repository holding [folder]; null when there is none or git fails. */
        fun gitHead(folder: Path, path: String): String? =
            runCatching {
                // Finds the repository holding the folder; no repository, no head or any failure
                // gives null.
                GitRepository.find(folder)?.use { repo ->
                    repo.head()?.let { repo.text(it, path) }
                }
            }.getOrNull()

        /**
         * Same layout as the other create, with sources built from a default context.
         */
        fun create(dataDir: Path, root: () -> Path): DefaultAgentReplay {
            val home = dataDir.resolve("replay")
            val db = dataDir.resolve("replay.db")
            val store = ReplayStore.open(db)
            return DefaultAgentReplay(
                root, store, BlobStore(home.resolve("blobs")), RecordingStore(home.resolve("raw")),
                SourceFactory.createSources(AgentContext()),
                // Disk footprint: the replay folder plus the database and its WAL/SHM side files.
                footprint = {
                    size(home) + listOf(db, Path.of("$db-wal"), Path.of("$db-shm")).sumOf {
                        runCatching { Files.size(it) }.getOrDefault(0L)
                    }
                },
            )
        }

        /**
         * Sums regular files only; a size that cannot be read counts as 0.
         */
        private fun size(folder: Path): Long =
            if (!Files.isDirectory(folder)) {
                0L
            } else {
                Files.walk(folder).use { files ->
                    files.filter { Files.isRegularFile(it) }
                        .mapToLong { runCatching { Files.size(it) }.getOrDefault(0L) }
                        .sum()
                }
            }
    }
}
