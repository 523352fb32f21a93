package com.altatix.agentreplay

import com.altatix.agentreplay.store.StoredRecording
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayStepResponse
import io.methvin.watcher.DirectoryChangeEvent
import io.methvin.watcher.DirectoryWatcher
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import app.replay.RecordingStore
import app.replay.ReplayAgent
import app.replay.ReplayApiException
import app.replay.ReplayClient
import app.replay.ReplayStore

class DefaultAgentReplay(
    private val rootProvider: () -> Path?,
    private val recordingStore: ReplayStore,
    private val indexStore: RecordingStore,
    private val agents: List<ReplayAgent>,
    private val keyResolver: (Path?, String) -> String?,
    private val clock: () -> Long = { 0L },
    private val isActive: () -> Boolean = { ProcessHandle.current().supportsNormalTermination() },
) : ReplayClient {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val workQueue = Channel<Work>(Channel.UNLIMITED)
    private val backfillQueue = Channel<Work>(Channel.UNLIMITED)
    // Each runnable becomes a coroutine in the scope, so nothing new runs once the scope is
    // cancelled.
    private val executor = Executor { runnable ->
        scope.launch { runnable.run() }
    }

    // Recording ids already queued for import from a handover request.
    private val pendingImports: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val closed = AtomicBoolean(false)

    @Volatile private var watchers: List<DirectoryWatcher> = emptyList()
    private val watchedPaths = HashSet<Path>()
    private val attribution = ConcurrentHashMap<String, String>()
    private val _loadedRows = AtomicReference<Map<String, StoredRecording>>(emptyMap())
    private var started = false
    private val _recordings = MutableStateFlow<List<ReplayRecordingResponse>>(emptyList())

    @Volatile
    private var sessionLookup: (String, String) -> String? = { _, _ -> null }
    private var screened = false

    private class AgentState(
        val key: String,
        val agent: ReplayAgent,
    ) {
        var stamp: Long = 0L
        var cursor: String? = null
        val running = LinkedHashMap<String, Running>()
    }

    // First non-blank line of the text, shortened to 80 characters with an ellipsis.
    private fun titleOf(text: String): String =
        text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.let { line ->
            if (line.length <= 80) line else line.take(79).trimEnd() + "\u2026"
        } ?: "Session"

    private fun notFound(): Nothing =
        throw ReplayApiException("REPLAY_NOT_FOUND", "That recording no longer exists.", 404)

    private suspend fun <T> runInterruptibleIO(block: () -> T): T =
        runInterruptible(Dispatchers.IO) { block() }

    // Runs the block on the work queue's consumer and waits for its result.
    private suspend fun <T> onWorker(block: () -> T): T {
        val deferred = CompletableDeferred<T>()
        // The block's failure is captured into the deferred, so the worker keeps running and await
        // rethrows it to the caller.
        workQueue.send(Work.Callback { deferred.completeWith(runCatching(block)) })
        return deferred.await()
    }

    override fun close() {
        closed.set(true)
        // Watchers stop first so no file events arrive while the queues close. The scope is
        // cancelled before the store is closed.
        for (watcher in watchers) runCatching { watcher.close() }
        watchers = emptyList()

        workQueue.close()
        backfillQueue.close()

        scope.cancel()
        runCatching { recordingStore.close() }
    }

    // A step with seq -1 is a sentinel, not real content.
    private fun isSentinel(step: ReplayStepResponse): Boolean = step.seq == -1L

    private fun forceRescan() {
        rescan(true)
    }

    private fun onFileEvent(event: DirectoryChangeEvent) {
        val changed = event.path() ?: return
        // Paths are normalized so one file reached by different spellings is treated as the same
        // entry. trySend does not suspend the watcher thread.
        workQueue.trySend(Work.Log(changed.toAbsolutePath().normalize()))
    }

    // Applies one batch of transcript lines to the recording held in [current] and saves the result.
    private fun ingestLines(
        lines: TranscriptTail.Lines,
        tracked: Recording,
        current: Ref.ObjectRef<StoredRecording>,
        state: AgentState,
        steps: ArrayList<ReplayStepResponse>,
        agent: ReplayAgent,
    ): Int {
        for ((lineOffset, line) in lines.lines) {
            // Lines before liveFrom were written before tracking began and are applied as history.
            val historical = lineOffset < tracked.liveFrom
            for (read in tracked.parser.parse(line)) {
                current.element = applyRead(current.element, tracked, state, read, historical, steps)
            }
        }
        // The agent is asked for a title only until one is found, and never again after that.
        if (!current.element.aiTitle) {
            agent.titleFor(current.element.sessionId)?.let { title ->
                current.element = current.element.copy(title = title, aiTitle = true)
            }
        }
        val tailOffset = tracked.tail.offset
        val latestStep = steps.maxOfOrNull { it.at }
        // updatedAt never moves backwards. With 500 stored and a newest step at 300, it stays 500.
        // Saving the tail offset lets the next batch resume after these lines.
        current.element = current.element.copy(
            updatedAt = maxOf(current.element.updatedAt, latestStep ?: 0L),
            offset = tailOffset,
        )
        return recordingStore.upsert(current.element)
    }

    private fun keyUnless(skip: Boolean, path: Path, key: String): String? =
        if (skip) null else keyResolver(path, key)

    private fun keyFor(path: Path, key: String): String? = keyResolver(path, key)

    private fun flushPublish() {
        screened = false
        publish()
    }

    private fun handoverFor(id: String): ReplayHandover {
        val root = rootFolder() ?: notFound()
        val stored = recordingStore.find(id)
        val recording = (stored ?: _loadedRows.get()[id])
            ?.takeIf { it.workspace == root.toString() }
            ?: notFound()
        val agent = agents.firstOrNull { it.id == recording.agent }
        val agentTab = agent?.agentTab ?: throw ReplayApiException(
            "REPLAY_NOT_CONNECTABLE",
            "The Agent tab cannot drive " + (agent?.name ?: recording.agent) +
                " yet. Its sessions are recorded and play back in Replays.",
        )

        // Not in the store yet: only a live handover from this root is possible.
        if (stored == null) {
            // A recording that is not stored yet must belong to this agent under the current root,
            // or it is reported as not found.
            if (agent.owns(Path.of(recording.source), root) != true) notFound()
            val handover = liveHandover(recording, agent, agentTab)
                ?.takeIf { it.steps.isNotEmpty() }
                ?: notFound()
            // The root is read again after building the handover. If it changed in the meantime,
            // the handover belongs to another workspace and is refused.
            if (rootFolder() != root) notFound()
            return handover
        }

        if (!isFinished(recording)) {
            val listed = _recordings.value.any { it.id == id }
            // The add fails when the id is already queued, so each recording gets at most one
            // pending import. Recordings not in the published list are never queued.
            if (listed && pendingImports.add(id)) {
                workQueue.trySend(Work.Callback { importSession(id) })
            }
            // A live handover wins for unfinished recordings. If none is available, the stored
            // terminal turns are used instead.
            liveHandover(recording, agent, agentTab)?.let { return it }
        }

        val terminalTurns = recordingStore.turns(id)
            .filter { it.place == "terminal" }
            .map { it.id }
            .toSet()
        // Steps are read in pages of 1000, each page starting after the last seq of the previous
        // one. Paging stops at the first empty page.
        val items = generateSequence(recordingStore.steps(id, 0L, 1000)) { page ->
            page.lastOrNull()?.let { last ->
                recordingStore.steps(id, last.seq, 1000).takeIf { it.isNotEmpty() }
            }
        }
            .flatten()
            .map { it.item }
            .filter { it.turnId in terminalTurns }
            .toList()
        return ReplayHandover(
            toResponses(listOf(recording)).first(),
            agentTab,
            recording.sessionId,
            recording.model,
            items,
        )
    }

    // True when the agent has a tab, no session is live or resolvable, and nothing has been stored for it.
    private fun isUntracked(agent: ReplayAgent, sessionId: String): Boolean {
        val agentTab = agent.agentTab ?: return false
        if (liveSession(agent.id, sessionId) == null && sessionLookup(agentTab, sessionId) == null) {
            val stored = recordingStore.findBySession(agent.id, sessionId)
            // A stored recording with zero turns and zero steps counts as empty.
            val hasContent = stored != null && !(stored.turns == 0 && stored.steps == 0)
            if (!hasContent) return true
        }
        return false
    }
}
