package com.altatix.agentreplay

import com.altatix.agentreplay.source.AgentLogSource
import com.altatix.agentreplay.source.AgentLogSources
import com.altatix.agentreplay.source.SessionDriver
import com.altatix.agentreplay.store.BlobStore
import com.altatix.agentreplay.store.RawLog
import com.altatix.agentreplay.store.ReplayStore
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.client.response.FileChangeResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.eventlog.EventStreams
import io.methvin.watcher.DirectoryWatcher
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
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

public class DefaultAgentReplay(
    private val root: () -> Path,
    private val store: ReplayStore,
    private val blobs: BlobStore,
    private val raw: RawLog,
    private val sources: List<AgentLogSource> = AgentLogSources.default(),
    private val footprint: () -> Long = { 0 },
    private val headText: (Path, String) -> String = ::defaultHeadText,
    private val now: () -> Long = System::currentTimeMillis,
    private val retentionDays: Int = RETENTION_DAYS,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AgentReplay {

    // SupervisorJob keeps one failed child coroutine from cancelling the loop and the other
    // launched blocks.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Unlimited capacity means trySend fails only once the channel is closed, so queued work is
    // never dropped.
    private val work = Channel<Work>(Channel.UNLIMITED)
    private val backfills = Channel<Work>(Channel.UNLIMITED)
    // Each block runs as its own coroutine, and runInterruptible lets cancelling the scope
    // interrupt blocking code inside it.
    private val eventLoop = Executor { block -> scope.launch { runInterruptible { block.run() } } }

    private val watching: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var folder: Path? = null
        set(value) {
            field = value
            noteSeen()
        }

    private var recordingOn: Boolean = false
        set(value) {
            field = value
            noteSeen()
        }

    private var connectAll: Boolean = false
    private var watchers: List<DirectoryWatcher> = emptyList()
    private var generation: Int = 0

    private val followed = HashMap<Path, Followed>()
    private val active = HashMap<String, Active>()
    private var drivers: Map<String, Map<String, SessionDriver>> = emptyMap()
        set(value) {
            field = value
            noteSeen()
        }

    private var driversAt: Long = 0

    // The setters above refresh this snapshot, so other threads read folder, recordingOn and
    // drivers as one consistent value.
    private val seen = AtomicReference(Seen(null, false, emptyMap()))
    private val history = AtomicReference<Map<String, StoredRecording>>(emptyMap())
    private var trailing: Boolean = false
    private val attributions = AtomicReference<List<Attribution>>(emptyList())

    private val published = MutableStateFlow<List<ReplayRecordingResponse>>(emptyList())
    override val live: StateFlow<List<ReplayRecordingResponse>> = published.asStateFlow()

    // tryEmit succeeds without suspending until 256 handovers are waiting on slow subscribers.
    private val handed = MutableSharedFlow<ReplayHandover>(extraBufferCapacity = 256)
    override val handovers: SharedFlow<ReplayHandover> = handed.asSharedFlow()

    private val streams = EventStreams<ReplayStepResponse>({ it.seq == END_SEQ }, 64)

    @Volatile
    public var linked: (String, String) -> String = { _, source -> source }

    private var publishPending = false

    private fun noteSeen() {
        seen.set(Seen(folder, recordingOn, drivers))
    }

    override fun start() {
        scope.launch {
            while (true) {
                // select favours its first clause, so queued work is handled before any backfill
                // that is ready at the same time.
                val next =
                    select {
                        work.onReceiveCatching { it.getOrNull() }
                        backfills.onReceiveCatching { it.getOrNull() }
                    } ?: break
                try {
                    runInterruptible { handle(next) }
                } catch (error: CancellationException) {
                    throw error
                } catch (ignored: Exception) {
                    // A failing work item must not stop the loop.
                }
            }
        }
        // This is sent after the loop is launched, so the first item handled is a follow.
        work.trySend(Work.Follow)
    }

    override fun follow() {
        work.trySend(Work.Follow)
    }

    override fun changed(changes: List<FileChangeResponse>) {
        if (changes.isNotEmpty()) work.trySend(Work.Changes(changes))
    }

    override fun driversChanged() {
        work.trySend(Work.Drivers)
    }

    internal fun logChanged(file: Path) {
        // The path is made absolute and normalized so different spellings of the same file compare
        // equal.
        work.trySend(Work.Log(file.toAbsolutePath().normalize()))
    }

    internal suspend fun settle() {
        call { }
        // Backfills wait behind queued work, so this completes only after the work and backfills
        // queued before it are handled.
        val done = CompletableDeferred<Unit>()
        backfills.send(Work.Call { done.complete(Unit) })
        done.await()
        call { }
    }

    private fun handle(next: Work) {
        when (next) {
            Work.Follow -> followFolder()
            is Work.Changes -> onChanges(next.changes)
            is Work.Backfill ->
                if (next.generation == generation && read(next.file, true)) publishLater()
            Work.Drivers -> refreshDrivers(true)
            is Work.Log -> {
                val changed = read(next.file, false)
                refreshDrivers(false)
                if (changed) publishLater()
            }
            is Work.Call -> next.block()
        }
    }

    companion object {
        const val RETENTION_DAYS = 90
        const val BACKFILL_DAYS = 3
        const val END_SEQ = -1L
        const val ENDED = "ended"
        /**
         * 24 * 60 * 60 * 1000 ms.
         */
        private const val DAY_MS = 86_400_000L
        private const val ACTIVE_MS = 20_000L
        private const val DRIVERS_MS = 1_000L
        private const val HEADER_LINES = 200
        private const val PAGE = 1_000
        /**
         * 4 * 1024 * 1024 = 4,194,304 bytes.
         */
        const val MAX_TEXT_BYTES = 4L * 1024 * 1024

        private const val TITLE_CHARS = 80
    }
}
