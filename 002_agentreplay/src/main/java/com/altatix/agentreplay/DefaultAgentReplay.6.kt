package com.altatix.agentreplay

import com.altatix.agentreplay.reader.ReplayRead
import com.altatix.agentreplay.source.AgentLogSource
import com.altatix.agentreplay.store.RecordingFilter
import com.altatix.agentreplay.store.ReplayStore
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayStepResponse
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

internal class DefaultAgentReplay(
    private val root: () -> Path?,
    private val store: ReplayStore,
    private val sources: List<AgentLogSource>,
    private val now: () -> Long,
    private val retentionDays: Int,
    private val work: Channel<Work>,
    private val watching: MutableSet<String>,
    /** Recordings last read from the agents' logs for the terminal history, by id. */
    private val history: AtomicReference<Map<String, StoredRecording>>,
    private val attributions: AtomicReference<List<Attribution>>,
    private val published: MutableStateFlow<List<ReplayRecordingResponse>>,
    private val handed: MutableSharedFlow<ReplayHandover>,
) : AgentReplay {

    /** Who most plausibly caused this edit. */
    override fun attribute(path: String, at: Long): Pair<String, String>? {
        val all = attributions.get()
        // An agent editing the path first, then one running a command, then the one
        // most recently active within the last 20 seconds.
        val chosen = all.firstOrNull { path in it.editing }
            ?: all.firstOrNull { it.commanding }
            ?: all.filter { at - it.lastAt <= 20_000L }.maxByOrNull { a -> a.lastAt }
        return chosen?.let { a -> Pair(a.agent, a.name) }
    }

    private fun handOver(recording: StoredRecording, follow: Followed, changed: List<ReplayStepResponse>) {
        val tab = follow.source.agentTab ?: return
        // Only steps from turns that took place in the terminal are handed over.
        val commands = changed.map { entity -> entity.item }.filter { item -> follow.places[item.turnId] == "terminal" }
        // Nothing is emitted when no changed step came from a terminal turn.
        if (commands.isEmpty()) return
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

    override suspend fun handover(id: String): ReplayHandover? = io {
        val workspace = checkNotNull(currentRoot()) { notFound() }
        val stored = store.recording(id)
        val recording = stored ?: history.get()[id]
        // A recording from another workspace is reported as not found, the same as an unknown id.
        if (recording == null || recording.workspace != workspace.toString()) notFound()

        val source = sources.firstOrNull { agent -> agent.id == recording.agent }
        val tab = source?.agentTab
        if (source == null || tab == null) {
            throw ReplayException(
                "REPLAY_NOT_CONNECTABLE",
                "The Agent tab cannot drive ${source?.name ?: recording.agent} yet. " +
                    "Its sessions are recorded and play back in Replays.",
            )
        }

        // A recording that was never stored is read from its log, which must belong to
        // this workspace, and is only handed over if it has terminal steps.
        if (stored == null) {
            if (source.belongs(Path.of(recording.source), workspace) != true) notFound()
            val snapshot = fromLog(recording, source, tab)?.takeIf { handover -> handover.steps.isNotEmpty() } ?: notFound()
            // The workspace may have changed while the log was read, so a snapshot for the old one
            // is not returned.
            if (currentRoot() != workspace) notFound()
            return@io snapshot
        }

        if (!kept(recording)) {
            // Start watching a published recording, once.
            if (published.value.any { response -> response.id == id } && watching.add(id)) work.trySend(Work.Call { catchUp(id) })

            val snapshot = fromLog(recording, source, tab)
            if (snapshot != null) return@io snapshot
        }

        val terminal = store.turns(id).filter { turn ->
            turn.place == "terminal"
        }.map { turn -> turn.id }.toSet()
        // Pages are read until one comes back shorter than HANDOVER_PAGE, each starting after the
        // last seq of the previous page. A recording with exactly 1,000 steps costs one extra,
        // empty read.
        val items = generateSequence(store.steps(id, 0, HANDOVER_PAGE)) { page ->
            if (page.size < HANDOVER_PAGE) null else store.steps(id, page.last().seq, HANDOVER_PAGE)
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
        val file = Path.of(recording.source)
        // A missing log gives null. Stored recordings then fall back to the store, and unstored
        // ones end in notFound.
        if (!Files.isRegularFile(file)) return null
        val workspace = Path.of(recording.workspace)
        val reader = source.reader(workspace)

        val places = HashMap<String, String>()
        val steps = LinkedHashMap<String, AgentItemResponse>()
        var named: String? = null
        var prompt: String? = null
        var model: String? = recording.model

        // Steps are keyed by item id. A repeated step keeps its first position but takes the
        // latest item. The prompt comes from the first turn, while title and model take the last
        // non-null Meta values.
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

        // Title precedence is the source's own title, then a title named in the log, then the
        // first prompt line, then the stored title.
        val title = source.title(recording.sessionId) ?: named ?: prompt ?: recording.title
        val response = responses(listOf(recording.copy(title = title, model = model))).first()
        val commands = steps.values.filter { step -> places[step.turnId] == "terminal" }
        return ReplayHandover(response, tab, recording.sessionId, model, commands)
    }

    companion object {
        /** Steps read per page when a handover collects its terminal steps. */
        const val HANDOVER_PAGE = 1_000
    }

    override suspend fun terminalHistory(): List<ReplayRecordingResponse> = io {
        val workspace = checkNotNull(currentRoot()) { return@io emptyList() }
        val saved = store.page(workspace.toString(), RecordingFilter(), null, liveIds(workspace.toString()), 200)
        val terminal = saved.filter { recording -> "terminal" in recording.places }
        // Retention in milliseconds, computed in Long. For example, 7 days gives 604,800,000.
        val since = now() - retentionDays * 86_400_000L
        val logged = TerminalLogHistory.read(workspace, sources, since) { source, session ->
            store.hasSession(source.id, session)
        }
        // The workspace may have changed while the logs were read.
        if (currentRoot() != workspace) return@io emptyList()

        // Replaced wholesale, this map is what handover falls back on for recordings that were
        // never stored.
        history.set(logged.associateBy { recording -> recording.id })

        // Recordings read from logs have no stored row, so they cannot be deleted.
        val recent = responses(terminal) + responses(logged).map { response -> response.copy(deletable = false) }
        recent.filter { response ->
            response.status == "ended" && response.agentSessionId == null
        }.sortedByDescending { response -> response.startedAt }
    }
}
