package com.altatix.agentreplay

import com.altatix.agentreplay.source.AgentLogSource
import com.altatix.agentreplay.store.BlobStore
import com.altatix.agentreplay.store.ReplayStore
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.client.response.ReplayRecordingResponse
import io.methvin.watcher.DirectoryWatcher
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runInterruptible

class DefaultAgentReplay(
    private val root: () -> Path?,
    private val store: ReplayStore,
    private val blobs: BlobStore,
    private val sources: List<AgentLogSource>,
    private val now: () -> Long,
    private val retentionDays: Int,
    private val scope: CoroutineScope,
    private val work: Channel<Work>,
    private val backfills: Channel<Work>,
    private var watchers: List<DirectoryWatcher>,
    private val followed: HashMap<Path, Followed>,
    private val seen: AtomicReference<Seen>,
    @Volatile private var linked: (agent: String, sessionId: String) -> String? = { _, _ -> null },
) : AgentReplay {
    /** Stops a recording, or resumes keeping it, and returns its refreshed response. */
    override suspend fun stop(id: String, stopped: Boolean): ReplayRecordingResponse = call {
        val r = store.recording(id) ?: notFound()
        val follow = followed.values.firstOrNull { it.recordingId == id }
        if (stopped) {
            // Stopping also switches keeping off.
            store.update(r.copy(stopped = true, keeping = false))
        } else {
            // Read the followed log through before resuming.
            follow?.let { read(it.tail.file, backfill = false, whole = true) }
            // Reading the log may have changed the stored recording, so it is fetched again. If it
            // is gone, the earlier copy is used.
            var updated = store.recording(id) ?: r
            updated = updated.copy(stopped = false, keeping = true)
            updated = if (follow != null) {
                startKeeping(follow, updated)
            } else {
                // Count at least as many bytes as the source file holds, when it can still be read.
                val savedBytes = maxOf(updated.readBytes, runCatching { Files.size(Path.of(updated.source)) }.getOrDefault(0L))
                updated.copy(updatedAt = maxOf(updated.updatedAt, now()), readBytes = savedBytes)
            }
            store.update(updated)
        }
        publish()
        withLive(responses(listOf(store.recording(id) ?: r)).first())
    }

    /** Forgets recordings older than [retentionDays], then sweeps blobs no longer referenced. */
    private fun sweep() {
        // The Long literal keeps the product from overflowing Int. For example, 30 days gives a
        // cutoff 2_592_000_000 ms before now.
        val cutoff = now() - retentionDays * 86_400_000L
        val old = store.older(cutoff)
        // When nothing has expired, the blob sweep is skipped too.
        if (old.isEmpty()) return
        forget(old.map { it.id })
        // This runs after forget, so blobs referenced only by the forgotten recordings are no
        // longer among the kept hashes.
        blobs.sweep(store.hashes())
    }

    /**
     * Builds the responses for [recordings], with file stats from the store and live state from
     * each session's driver when it has one.
     */
    private fun responses(recordings: List<StoredRecording>): List<ReplayRecordingResponse> {
        val counts = store.fileStats(recordings.map { it.id })
        return recordings.map { r ->
            val source = sources.find { it.id == r.agent }
            val driver = driverOf(r.agent, r.sessionId)
            // A recording with no file stats counts as zero files, zero added and zero removed.
            val (files, added, removed) = counts[r.id] ?: Triple(0, 0, 0)
            ReplayRecordingResponse(
                id = r.id, agent = r.agent, agentName = source?.name ?: r.agent, sessionId = r.sessionId,
                title = r.title, cwd = r.cwd, branch = r.branch, model = r.model, agentVersion = r.agentVersion,
                startedAt = r.startedAt, updatedAt = maxOf(r.updatedAt, r.startedAt),
                source = if (driver != null) "live" else "ended",
                where = driver?.let { whereOf(it, r.id, r.places) }, needs = driver?.busy ?: false,
                turns = r.turns, steps = r.steps, files = files, added = added, removed = removed,
                inputTokens = r.inputTokens, outputTokens = r.outputTokens,
                places = r.places.sorted(),
                link = source?.agentTab?.let { linked(it, r.sessionId) },
                starred = r.starred, imported = r.imported, count = r.lastSeq, kept = kept(r),
            )
        }
    }

    /** Whether a session's recording is switched on for its working directory. */
    private fun recordingOnFor(workspace: String): Boolean {
        val current = seen.get()
        // The cached folder answers without a store lookup. Any other workspace is looked up in
        // the store.
        return if (workspace == current.folder?.toString()) current.recordingOn
        else store.folder(workspace).first
    }

    /** The root with symlinks resolved, or null when it is unset or cannot be resolved. */
    private fun currentRoot(): Path? {
        // toRealPath fails for a path that does not exist, which yields null here.
        return root()?.let { path -> runCatching { path.toRealPath() }.getOrNull() }
    }

    private fun firstLine(text: String): String {
        val line = text.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: return "Session"
        // A line longer than 80 characters becomes 79 characters plus the ellipsis, so the title
        // stays at most 80 long. Blank text yields "Session".
        return if (line.length <= 80) line else line.take(79).trimEnd() + "…"
    }

    private fun notFound(): Nothing =
        throw ReplayException("REPLAY_NOT_FOUND", "That recording no longer exists.", 404)

    /** Runs blocking work on the IO dispatcher. Cancellation-aware. */
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO) { block() }

    /**
     * Runs a whole mutating operation on the worker, waiting for its result. Exceptions — e.g.
     * [ReplayException] — are delivered back to the caller.
     */
    private suspend fun <T> call(block: () -> T): T {
        val done = CompletableDeferred<T>()
        // The block runs on the worker, and runCatching hands any failure, ReplayException
        // included, back to the waiting caller instead of throwing on the worker.
        work.send(Work.Call(run = {
            runCatching(block)
                .onSuccess { done.complete(it) }
                .onFailure { done.completeExceptionally(it) }
        }))
        return done.await()
    }

    override fun close() {
        // Each watcher is closed on its own, so one failure does not leave the rest open.
        watchers.forEach { runCatching { it.close() } }
        work.close()
        backfills.close()
        scope.cancel()
        runCatching { store.close() }
    }
}
