package com.altatix.agentreplay

import app.replay.BlobStore
import app.replay.RecordingStore
import app.replay.ReplayAgent
import app.replay.ReplayClient
import app.replay.ReplayStore
import app.replay.StepStore
import com.altatix.agentreplay.store.StoredDecision
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.client.response.ReplayDetailResponse
import com.altatix.client.response.ReplayFileResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplaySetupResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.client.response.ReplayStepsResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

class DefaultAgentReplay(
  private val recordingStore: ReplayStore,
  private val blobStore: BlobStore,
  private val indexStore: RecordingStore,
  private val agents: List<ReplayAgent>,
  private val clock: () -> Long,
  private val clock2: () -> Long,
) : ReplayClient {

  private class SessionState(
    val sessionId: String,
    val agent: ReplayAgent,
  ) {
    var lastSeen: Long = 0
    var title: String? = null
    val running: LinkedHashMap<String, Running> = linkedMapOf()
  }

  private val watchers = HashMap<Path, Recording>()

  private val cache = ConcurrentHashMap<String, String>()

  private var folder: Path? = null

  private val pendingSessions = HashMap<String, SessionState>()

  private val seen: AtomicReference<Seen> = AtomicReference(Seen())
  private val recordingCache: AtomicReference<Map<String, StoredRecording>> = AtomicReference(emptyMap())
  private val recordingsFlow: MutableStateFlow<List<ReplayRecordingResponse>> = MutableStateFlow(emptyList())
  private val stepCache: StepStore<ReplayStepResponse> = StepStore()
  private var started = false

  // Ids of the known driver sessions' recordings that belong to `workspace`.
  private fun recordingIdsIn(workspace: String): List<String> =
    seen.get().drivers.flatMap { (agentId, sessions) ->
      sessions.keys.mapNotNull { sessionId ->
        recordingStore.findRecordingBySession(agentId, sessionId)?.takeIf { it.workspace == workspace }?.id
      }
    }

  override suspend fun getRecordingDetail(id: String): ReplayDetailResponse? {
    // Import runs only for an imported recording whose transcript has not been read yet (`readWith
    // < 1`).
    if (runInterruptibleIO { recordingStore.findById(id)?.let(::needsImport) == true }) {
      runSuspended { importRecording(id) }
    }
    return getRecordingDetailInternal(id)
  }

  // An imported recording whose transcript has not been read yet.
  private fun needsImport(recording: StoredRecording): Boolean = recording.imported && recording.readWith < 1

  private fun importRecording(id: String) {
    val folder = folder ?: return
    val r = recordingStore.findById(id)?.takeIf { needsImport(it) && it.workspace == folder.toString() } ?: return
    val agent = agents.firstOrNull { it.id == r.agent } ?: return
    // A live session for this agent and session id already owns the recording, so it is not
    // rebuilt from the transcript.
    if (lookupSession(agent.id, r.sessionId) != null) return
    val lines = runCatching { indexStore.readLines(id) }.getOrElse { emptyList() }
    // An empty or unreadable transcript is still marked as read, so it is not retried on every
    // detail request.
    if (lines.isEmpty()) {
      recordingStore.update(r.copy(readWith = 1))
      return
    }
    // Old steps, watchers and pending state are dropped first, so replayed events do not add to
    // stale data.
    recordingStore.clearSession(id)
    watchers.entries.removeIf { it.value.sessionId == id }
    pendingSessions.remove(id)
    val path = Path.of(r.source)
    val handle = Recording(agent, id, TranscriptTail(path), agent.resolve(folder), 0L).apply { finished = true }
    val state = SessionState(id, agent)
    val steps = ArrayList<ReplayStepResponse>()
    // Counters start at zero because every event is re-applied from the beginning.
    var row = r.copy(eventCount = 0L, agentCount = 0, pageCount = 0, rowStart = 0L, rowEnd = 0L, attribution = emptySet(), duration = 0L)
    for (line in lines) {
      for (event in handle.tail.readNewLines(line)) {
        row = applyRead(row, handle, state, event, false, steps)
      }
    }
    // `readWith` is set only after all lines are applied; if applying throws, the recording stays
    // importable.
    recordingStore.update(row.copy(readWith = 1))
    // Runs after the update so blobs referenced by the rebuilt recording count as known.
    blobStore.deleteUnreferenced(recordingStore.listKnownHashes())
    rebuildAttributions()
  }

  private suspend fun getRecordingDetailInternal(id: String): ReplayDetailResponse? = runInterruptibleIO<ReplayDetailResponse?>() { loadDetail(id) }

  override suspend fun listSteps(
    id: String,
    after: Long,
    limit: Int,
  ): ReplayStepsResponse? = runInterruptibleIO<ReplayStepsResponse?>() { getStepsPage(id, limit, after) }

  override fun streamSteps(
    id: String,
    after: Long,
  ): Flow<Pair<Long, ReplayStepResponse>> {
    // Cached recordings stream directly; ids not in the listed recordings yield an empty flow.
    if (stepCache.contains(id)) return stepCache.stream(id, after) ?: emptyFlow()
    if (recordingsFlow.value.none { it.id == id }) return emptyFlow()
    // The flow is cold: the watch and `forgetSession` happen only when it is collected.
    return flow<Pair<Long, ReplayStepResponse>>() {
      watched.add(id)
      runInterruptibleIO { forgetSession(id) }
      emitAll(stepCache.stream(id, after) ?: emptyFlow())
    }
  }

  override suspend fun downloadFile(id: String, path: String, size: Long): ReplayFileResponse? = runInterruptibleIO<ReplayFileResponse?>() { loadFile(id, path, size) }

  private fun loadFile(recordingId: String, relative: String, size: Long): ReplayFileResponse {
    // Files are resolved against the workspace of the stored recording with this id.
    val workspace = recordingStore.findById(recordingId)?.workspace
      ?: return ReplayFileResponse(path = relative, size = size, truncated = false, status = true)
    // Prefers the real path so it matches what `toRealPath` yields for the file; falls back to the
    // normalized absolute path when the workspace cannot be resolved, and to null if that fails
    // too.
    val base = runCatching { Path.of(workspace).toRealPath() }.getOrElse { runCatching { Path.of(workspace).toAbsolutePath().normalize() }.getOrNull() }
    // `normalize` collapses `..` segments before the `startsWith` check, so `a/../../x` is
    // compared as its final location.
    val absolute = base?.let { runCatching { it.resolve(relative).normalize() }.getOrNull() }
    // `Path.startsWith` compares whole path elements; a string-prefix compare would also accept siblings like `$base-other/...`.
    if (base != null && absolute != null && absolute.startsWith(base)) {
      if (java.nio.file.Files.exists(absolute)) {
        // When the file exists, symlinks are resolved and the real target must still lie under
        // `base`; if resolving fails, the file is treated as outside and no content is returned.
        val escapes = runCatching { !absolute.toRealPath().startsWith(base) }.getOrDefault(true)
        if (escapes) return ReplayFileResponse(path = relative, size = size, truncated = false, status = true)
      }
      return when (val load = classifyFile(absolute)) {
        is Text.Kept -> ReplayFileResponse(path = relative, size = size, content = load.text, original = load.text, status = true)
        is Text.NotKept -> ReplayFileResponse(path = relative, size = size, truncated = false, fileSize = load.size, status = true)
        Text.Gone -> ReplayFileResponse(path = relative, size = size, status = true)
      }
    }
    // A path outside the workspace, or an unresolvable base, gets the same reply as a file with no
    // content.
    return ReplayFileResponse(path = relative, size = size, truncated = false, status = true)
  }

  override suspend fun setRecordingSaved(id: String, saved: Boolean): ReplayRecordingResponse = runSuspended { setRecordingFlag(id, saved) }

  override suspend fun listDecisions(recordingId: String): List<StoredDecision> = runInterruptibleIO<List<StoredDecision>>() { listDecisionsFor(recordingId) }

  override suspend fun recordDecision(
    recordingId: String,
    kind: String,
    decision: String,
    reason: String,
  ): StoredDecision = runSuspended<StoredDecision>() { storeDecision(recordingId, kind, decision, reason) }

  override suspend fun deleteRecordings(ids: List<String>) {
    runSuspended { deleteRecordingsList(ids) }
  }

  override suspend fun updateSetup(captureTools: Boolean): ReplaySetupResponse {
    runSuspended { applySetupFlag(captureTools) }
    return getSetup()
  }
}
