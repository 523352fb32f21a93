package com.altatix.agentreplay

import com.altatix.agentreplay.reader.ReplayRead
import com.altatix.agentreplay.source.SessionDriver
import com.altatix.agentreplay.store.RecordingFilter
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayRecordingsPageResponse
import com.altatix.client.response.ReplayStepResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import app.replay.RecordingStore
import app.replay.ReplayAgent
import app.replay.ReplayClient
import app.replay.ReplayStore

class DefaultAgentReplay(
    private val rootProvider: () -> Path?,
    private val recordingStore: ReplayStore,
    private val indexStore: RecordingStore,
    private val agents: List<ReplayAgent>,
    private val clock: () -> Long,
    private val activeCheck: () -> Boolean,
) : ReplayClient {

    // Work items, processed in the order they are sent.
    private val workQueue = Channel<Work>(Channel.UNLIMITED)

    // The workspace whose recordings are listed.
    private var folder: Path? = null
    // Recording ids, pruned to the recordings still listed for the workspace.
    private val ignoredIds = mutableSetOf<String>()

    private val watchedPaths = HashSet<Path>()

    // Open watchers, keyed by path.
    private val watchers = HashMap<Path, Recording>()

    // Recently active sessions.
    private val pendingSessions = HashMap<String, SessionState>()

    // Session drivers grouped by agent id, keyed by session id.
    private var sessionDrivers: Map<String, Map<String, SessionDriver>> = emptyMap()

    private val recordingCache = AtomicReference<Map<String, StoredRecording>>(emptyMap())

    private var paused = false

    // Per-session activity used to attribute a file change to an agent session:
    // by the file it edits, a running command, or recency.
    private val attributions = AtomicReference<List<Attribution>>(emptyList())

    private val recordingsFlow = MutableStateFlow<List<ReplayRecordingResponse>>(emptyList())

    // Handovers of terminal items to an agent tab.
    private val handoverFlow = MutableSharedFlow<ReplayHandover>(extraBufferCapacity = 16)
    override val handovers: SharedFlow<ReplayHandover> = handoverFlow.asSharedFlow()

    private var started = false

    private class SessionState(val sessionId: String, val agent: ReplayAgent) {
        var lastAt: Long = 0L
        var title: String? = null
        val running = LinkedHashMap<String, Running>()
    }

    private fun scheduleSync() {
        // Only the first call queues a reset. The queue is unlimited, so trySend does not fail for
        // capacity.
        if (started) return
        started = true
        workQueue.trySend(Work.Callback { resetState() })
    }

    private fun publishRecordings() {
        val root = folder ?: return
        val recordings = sessionDrivers
            .flatMap { (agent, drivers) ->
                drivers.keys.mapNotNull { sessionId -> recordingStore.find(agent, sessionId) }
            }
            .filter { it.workspace == root.toString() }
        recordingsFlow.value = toRecordingResponses(recordings)
            .map { withLiveState(it) }
            .sortedByDescending { it.updatedAt }
        // Ignored ids are kept only while their recording is still listed.
        if (ignoredIds.isNotEmpty()) {
            ignoredIds.retainAll(recordings.mapTo(HashSet()) { it.id })
        }
    }

    // Merges what an open watcher has seen into a recording that is no longer being recorded.
    private fun withLiveState(response: ReplayRecordingResponse): ReplayRecordingResponse {
        // A recording still being recorded is returned as stored, without merging watcher state.
        if (response.recording) return response
        val live = watchers.values.firstOrNull { it.recordingId == response.id } ?: return response
        // Places seen live are merged with stored places, de-duplicated and sorted, so the list
        // has a stable order across publishes.
        val places = (response.places + live.turnWhere.values).distinct().sorted()
        // The live title is used only while the stored recording has no turns; once turns are
        // stored, the stored title wins.
        val title = if (response.turns > 0) response.title else live.title ?: response.title
        // Counts, sequence numbers and timestamps take the larger of stored and live, so a lagging
        // side never moves them back.
        val turns = maxOf(response.turns, live.turnWhere.size)
        // A driver is recomputed only when the stored response already has one. If the session
        // driver is gone or the name resolves to null, the stored driver is kept.
        val driver = response.driver?.let { current ->
            sessionDriver(response.agent, response.sessionId)
                ?.let { driverName(it, response.id, places) }
                ?: current
        }
        val lastSeq = maxOf(response.lastSeq, live.lastSeq)
        return response.copy(
            title = title,
            updatedAt = maxOf(response.updatedAt, live.updatedAt),
            driver = driver,
            turns = turns,
            places = places,
            lastSeq = lastSeq,
        )
    }

    private fun publishAttributions() {
        attributions.set(pendingSessions.values.map { session ->
            Attribution(
                session.agent.id,
                session.agent.name,
                session.lastAt,
                session.running.values
                    .filter { it.category == "edit" }
                    .mapNotNull { it.path }
                    .toSet(),
                session.running.values.any { it.category == "command" },
            )
        })
    }

    override fun driverFor(agentTab: String, sessionId: String): String? {
        val agentId = agents.firstOrNull { it.agentTab == agentTab }?.id ?: return null
        // This answers from the last published list, not from the store.
        return recordingsFlow.value
            .firstOrNull { it.agent == agentId && it.sessionId == sessionId }
            ?.driver
    }

    override fun recordingIdFor(agentTab: String, sessionId: String): String? {
        val agentId = agents.firstOrNull { it.agentTab == agentTab }?.id ?: return null
        return recordingStore.find(agentId, sessionId)?.id
    }

    // Picks the session that edits the path, else one running a command, else the most
    // recently active one within the last 20 seconds.
    fun attribute(path: String, now: Long): Pair<String, String>? {
        // Only non-null lists are ever set, starting from an empty list, so this never throws.
        val list = attributions.get()!!
        // The order of checks sets precedence: an edit of the exact path beats a running command,
        // which beats recency. For example, with lastAt 5_000, now 25_000 still matches and 25_001
        // does not.
        val attribution = list.firstOrNull { path in it.editing }
            ?: list.firstOrNull { it.commanding }
            ?: list.filter { now - it.lastAt <= 20_000L }.maxByOrNull { it.lastAt }
        return attribution?.let { it.agent to it.name }
    }

    private fun emitHandover(recording: StoredRecording, live: Recording, steps: List<ReplayStepResponse>) {
        // Agents without an agent tab never receive handovers.
        val agentTab = live.agent.agentTab ?: return
        val items = steps
            .map { it.item }
            .filter { live.turnWhere[it.turnId] == "terminal" }
        // No handover is emitted when no step belongs to a terminal turn.
        if (items.isEmpty()) return
        // With extraBufferCapacity 16, tryEmit does not suspend. If no collector is subscribed,
        // the handover is discarded. If a slow collector has 16 pending, tryEmit returns false and
        // this handover is lost.
        handoverFlow.tryEmit(
            ReplayHandover(
                withLiveState(toRecordingResponses(listOf(recording)).first()),
                agentTab,
                recording.sessionId,
                recording.model ?: live.model,
                items,
            )
        )
    }

    override suspend fun handover(recordingId: String): ReplayHandover? =
        runOnActor { loadHandover(recordingId) }

    // Reads the whole transcript and collects the items of turns that ran in the terminal.
    private fun readHandover(recording: StoredRecording, agent: ReplayAgent, agentTab: String): ReplayHandover? {
        val source = Path.of(recording.source)
        // A transcript file that is missing or not a regular file yields no handover.
        if (!Files.isRegularFile(source)) return null
        val workspace = Path.of(recording.workspace)
        val reader = agent.reader(workspace)
        // A turn maps to a null place when the reader gave none; such turns, like unknown turn
        // ids, never count as terminal.
        val where = HashMap<String, String?>()
        // Steps are keyed by item id, so a later step for the same item replaces the earlier one
        // but keeps its first position.
        val items = LinkedHashMap<String, AgentItemResponse>()
        var title: String? = null
        var firstPrompt: String? = null
        var model = recording.model
        for ((_, line) in TranscriptTail(source).read().lines) {
            for (read in reader.read(line)) {
                when (read) {
                    is ReplayRead.Meta -> {
                        read.title?.let { title = it }
                        read.model?.let { model = it }
                    }
                    is ReplayRead.Turn -> {
                        where[read.id] = read.where
                        if (firstPrompt == null) {
                            firstPrompt = promptTitle(read.prompt)
                        }
                    }
                    is ReplayRead.Step -> items[read.item.id] = read.item
                    else -> {}
                }
            }
        }
        // Title precedence is the agent's own session title, then transcript metadata, then the
        // first prompt, then the stored title.
        val resolvedTitle = agent.sessionTitle(recording.sessionId) ?: title ?: firstPrompt ?: recording.title
        val response = toRecordingResponses(
            listOf(recording.copy(title = resolvedTitle, model = model))
        ).first()
        return ReplayHandover(
            response,
            agentTab,
            recording.sessionId,
            model,
            items.values.filter { where[it.turnId] == "terminal" },
        )
    }

    override suspend fun recordings(): List<ReplayRecordingResponse> =
        runOnActor { listRecordings() }

    override suspend fun recording(id: String): ReplayRecordingResponse? =
        runInterruptibleIO { loadRecording(id) }

    override suspend fun recordingsPage(
        filter: RecordingFilter,
        cursor: String?,
        limit: Int,
    ): ReplayRecordingsPageResponse =
        runOnActor { loadPage(limit, cursor, filter) }

    override suspend fun countRecordings(filter: RecordingFilter): Int =
        runInterruptibleIO { countMatching(filter) }
}
