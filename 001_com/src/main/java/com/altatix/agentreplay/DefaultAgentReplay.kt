package com.altatix.agentreplay

import com.altatix.agentreplay.source.SessionDriver
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.client.response.FileChangeResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayStepResponse
import io.methvin.watcher.DirectoryWatcher
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.selects.select
import replay.AgentAdapter
import app.replay.BlobStore
import app.replay.RecordingStore
import app.replay.ReplayClient
import replay.SessionAccumulator
import app.replay.StepStore

/**
 * Work is handled one item at a time by the loop in start, which reads both queues.
 */
class DefaultAgentReplay(
  private val root: () -> Path?,
  private val store: RecordingStore,
  private val blobs: BlobStore,
  private val raw: StepStore,
  private val sources: List<AgentAdapter>,
  private val footprint: () -> Long = { 0L },
  private val headText: (Path, String) -> String = Companion::readHeadText,
  private val now: () -> Long = System::currentTimeMillis,
  private val retentionDays: Int = 90,
  private val canTerminate: () -> Boolean = { true },
  dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ReplayClient {
  private class SessionState(
    val sessionId: String,
    val agent: AgentAdapter,
  ) {
    var offset: Long = 0L
    var state: String? = null
    val running = LinkedHashMap<String, Running>()
  }

  private val scope = CoroutineScope(SupervisorJob() + dispatcher)
  // Unbounded, so trySend fails only once the channel is closed.
  private val workQueue = Channel<Work>(Channel.UNLIMITED)

  @Volatile private var watchers: List<DirectoryWatcher> = emptyList()
  private val watchedPaths = HashSet<Path>()
  private val ignoredIds =
    java.util.concurrent.ConcurrentHashMap
      .newKeySet<String>()

  // Runs watcher callbacks on the work queue.
  private val watcherExecutor = Executor { command -> workQueue.trySend(Work.Callback { command.run() }) }

  private var folder: Path? = null
    set(value) {
      field = value
      // Each setter rebuilds the snapshot, so seenState pairs the current folder, started and
      // drivers.
      seenState.set(Seen(folder, started, sessionDrivers))
    }
  private var generation = 0
  private val trackedFiles = HashMap<Path, Recording>()
  private val cache = java.util.concurrent.ConcurrentHashMap<String, String>()
  private val pendingSessions = HashMap<String, SessionState>()
  private var paused = false
  private var started = false
    set(value) {
      field = value
      seenState.set(Seen(folder, started, sessionDrivers))
    }
  private var sessionDrivers: Map<String, Map<String, SessionDriver>> = emptyMap()
    set(value) {
      field = value
      seenState.set(Seen(folder, started, sessionDrivers))
    }
  private var lastCheck = 0L

  private val seenState = AtomicReference(Seen(folder, started, sessionDrivers))

  private val recordingCache = AtomicReference<Map<String, StoredRecording>>(emptyMap())

  private val attributions = AtomicReference<List<Attribution>>(emptyList())

  private val recordingsFlow = MutableStateFlow<List<ReplayRecordingResponse>>(emptyList())
  override val recordings: StateFlow<List<ReplayRecordingResponse>> = recordingsFlow.asStateFlow()

  private val handoverFlow = MutableSharedFlow<ReplayHandover>(extraBufferCapacity = 256)
  override val handoverEvents: SharedFlow<ReplayHandover> = handoverFlow.asSharedFlow()

  private val stepCache = SessionAccumulator<ReplayStepResponse>({ step -> step.id }, 64)
  private var alwaysConnect = false
  private val backfillQueue = Channel<Work>(Channel.UNLIMITED)
  private val closed = java.util.concurrent.atomic.AtomicBoolean(false)
  private var closedFlag = false

  @Volatile public var agentTabResolver: (String, String) -> String? = { _, _ -> null }

  public fun requestRefresh() {
    workQueue.trySend(Work.Follow)
  }

  public fun notifyFileChanges(changes: List<FileChangeResponse>) {
    if (changes.isNotEmpty()) workQueue.trySend(Work.Changes(changes))
  }

  public fun requestDriverRefresh() {
    workQueue.trySend(Work.Drivers)
  }

  override suspend fun clearRecordings() {
    sendAndAwait { refreshAll() }
  }

  public fun start() {
    scope.launch {
      while (true) {
        val task =
          select<Work?> {
            workQueue.onReceiveCatching { it.getOrNull() }
            backfillQueue.onReceiveCatching { it.getOrNull() }
          }
        // Either channel closing yields null, which stops the worker.
        if (task == null) break
        try {
          // Interruptible so cancelling the scope interrupts blocking file work; cancellation is
          // rethrown to end the loop, while any other exception drops only this item.
          runInterruptible { dispatch(task) }
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          // keep processing subsequent work
        }
      }
    }
    // The first folder scan runs on the worker as queued work, like later refreshes.
    workQueue.trySend(Work.Follow)
  }

  private fun dispatch(work: Work) {
    when (work) {
      is Work.Follow -> {
        switchFolder()
      }

      is Work.Drivers -> {
        refresh(true)
      }

      is Work.Callback -> {
        work.action()
      }

      is Work.Changes -> {
        applyFileChanges(work.changes)
      }

      is Work.Log -> {
        val changed = processPath(work.file, false)
        refresh(false)
        if (changed) publishRecordings()
      }

      is Work.Backfill -> {
        // Backfills queued before a folder switch carry an older generation and are dropped
        // unread.
        if (work.generation == generation &&
          processPath(work.file, true)
        ) {
          publishRecordings()
        }
      }
    }
  }

  private fun switchFolder() {
    if (closed.get()) return
    val path = root()
    // A root that cannot be resolved, for example a missing directory, counts as no folder.
    val resolved = path?.let { runCatching { it.toRealPath() }.getOrNull() }
    // With the same resolved folder and live watchers, all tracked state is kept and only the
    // watch set is updated.
    if (resolved == folder && watchers.isNotEmpty()) {
      refreshWatchers()
      return
    }
    watchers.forEach { w -> runCatching { w.close() } }
    watchers = emptyList()
    watchedPaths.clear()
    // Sessions still open in the step cache are finished with "ended" before their state is
    // discarded.
    pendingSessions.keys.forEach {
      if (stepCache.isOpen(it)) stepCache.finish(it, replayEnd("ended"))
    }
    trackedFiles.clear()
    cache.clear()
    pendingSessions.clear()
    folder = resolved
    // Bumping the generation voids every backfill still queued for the previous folder.
    generation += 1
    recordingsFlow.value = emptyList()
    attributions.set(emptyList())
    // With no folder, everything stays cleared and nothing is watched.
    if (resolved == null) return

    pruneExpired()

    refreshWatchers()

    // Stop if the replay was closed meanwhile.
    if (closed.get()) return

    refresh(true)
    ignoredIds.clear()

    // Flags are reloaded for each folder, so every folder keeps its own started and alwaysConnect
    // values.
    val (started, alwaysConnect) = store.getFlags(resolved.toString())
    this.started = started
    this.alwaysConnect = alwaysConnect
    // Three days back.
    val since = now() - 259_200_000L
    for (agent in sources) {
      val eligible =
        runCatching { agent.listPathsSince(resolved, since) }
          .getOrDefault(emptyList())
      for (path in eligible) {
        val relative = agent.diffPaths(path, resolved) ?: continue
        // Before start, only paths that a driver matches are backfilled.
        if (!started && findDriver(agent.id, relative) == null) continue
        val stored = store.findRecordingBySession(agent.id, relative)
        if (stored != null) {
          val size = runCatching { Files.size(path) }.getOrDefault(0L)
          // A file size equal to the bytes already read means there is nothing new to replay.
          if (size == stored.readBytes) continue
        }
        backfillQueue.trySend(Work.Backfill(path, generation))
      }
    }

    afterFolderScan()
  }

  companion object {
    private val DECISION_LABELS = setOf("reviewed", "follow-up")
  }
}
