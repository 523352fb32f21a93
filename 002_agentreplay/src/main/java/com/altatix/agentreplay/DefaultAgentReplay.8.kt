package com.altatix.agentreplay

import com.altatix.agentreplay.source.AgentLogSource
import com.altatix.agentreplay.store.BlobStore
import com.altatix.agentreplay.store.RawLog
import com.altatix.agentreplay.store.ReplayStore
import com.altatix.agentreplay.store.StoredRecording
import com.altatix.client.request.ReplaySettingsRequest
import com.altatix.client.response.ReplaySetupResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * Replay, agent-agnostic.
 *
 * It reads conversations out of the agent CLIs' own session logs into
 * recordings, kept per folder.
 *
 * Keeping recordings is opt-in, per folder.
 */
class DefaultAgentReplay(
    private val root: () -> Path,
    private val store: ReplayStore,
    private val blobs: BlobStore,
    private val raw: RawLog,
    private val sources: List<AgentLogSource>,
    private val footprint: () -> Long,
    private val now: () -> Long,
    private val retentionDays: Int,
) : AgentReplay {

    private var folder: Path? = null

    private var connectAll = false

    // Log files being followed, by path.
    private val followed = HashMap<Path, Followed>()

    // Active recordings, by recording id.
    private val active = HashMap<String, Active>()

    override suspend fun settings(request: ReplaySettingsRequest): ReplaySetupResponse {
        call {
            val dir = folder ?: throw ReplayException(
                "REPLAY_NO_FOLDER",
                "Open a folder first: recording is set per folder.",
            )
            // These are the folder's values before this request; the old recording flag is what
            // tells an off-to-on change below.
            val (recording, connect) = store.folder(dir.toString())
            // Nothing the client did not ask to change is touched, toggle by toggle.
            store.saveFolder(dir.toString(), request.recording ?: recording, request.alwaysConnect ?: connect)

            // Acts only on a real change; connectAll is held for this instance, not per folder.
            if (request.alwaysConnect != null && request.alwaysConnect != connectAll) {
                connectAll = request.alwaysConnect == true
                if (connectAll) followed.keys.toList().forEach { runCatching { read(it, backfill = false) } }
            }

            // Turning keeping off ends what was started in this folder.
            if (request.recording == false) {
                store.endStarted(dir.toString())
                setRecordingOn(false)
                publish()
            }
            // Turning keeping on keeps from now on: what the sources already hold
            // is skipped.
            if (request.recording == true && !recording) {
                // Keys are copied before the reads, and one failing log does not stop the rest.
                followed.keys.toList().forEach { runCatching { read(it, backfill = false, whole = true) } }
                // Collected while keeping is still off, so this holds only the follows whose
                // recordings are not yet kept; they are re-checked once the mode has changed.
                val opened = followed.values.mapNotNull { follow ->
                    store.recording(follow.recordingId)
                        ?.takeUnless { kept(it) }
                        ?.let { follow to it }
                }
                // The mode changes before the waiting follows are started.
                setRecordingOn(true)
                opened.forEach { (follow, r) ->
                    if (kept(r)) store.update(startKeeping(follow, r))
                }
                skipToEnd(dir)
                publish()
            }
        }
        return setup()
    }

    /**
     * Marks everything the sources have already written as read, recording
     * nothing.
     */
    private fun skipToEnd(dir: Path) {
        // Retention days in milliseconds.
        val cutoff = now() - retentionDays * 86_400_000L
        // A source whose listing fails counts as having no logs. With 30 retention days the cutoff
        // is now minus 2,592,000,000 ms.
        sources.forEach { source ->
            val names = runCatching { source.logs(dir, cutoff) }.getOrDefault(emptyList())
            names.forEach { name ->
                val session = source.sessionOf(name, dir) ?: return@forEach
                // A file whose size cannot be read counts as 0 bytes, so nothing of it is marked
                // read.
                val size = runCatching { Files.size(name) }.getOrDefault(0L)
                val existing = store.bySession(source.id, session)
                // A session a follow is already reading keeps its own read position.
                if (existing != null && followed.values.any { it.recordingId == existing.id }) return@forEach
                if (existing != null) {
                    // maxOf keeps the position from moving back: with 5000 bytes read and the file
                    // now 4000 bytes, it stays 5000.
                    store.update(existing.copy(readBytes = maxOf(existing.readBytes, size)))
                } else {
                    val stamp = now()
                    store.insert(
                        StoredRecording(
                            id = UUID.randomUUID().toString(),
                            folder = dir.toString(),
                            sourceId = source.id,
                            sessionId = session,
                            path = name.toString(),
                            title = source.name + " session",
                            startedAt = stamp,
                            lastTime = stamp,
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
                throw ReplayException(
                    "REPLAY_NO_FOLDER",
                    "Open a folder first: its recordings are what is cleared.",
                )
            }
            // With all set, null asks for the ids of every folder; otherwise dir is known to be
            // non-null here.
            forget(store.ids(if (all) null else dir.toString()))
            // Blobs no remaining recording refers to are swept.
            blobs.sweep(store.hashes())
            publish()
        }
        return setup()
    }

    // Deletes the recordings and drops the follows that fed them.
    private fun forget(ids: List<String>) {
        val gone = ids.toSet()
        ids.forEach {
            store.delete(it)
            raw.delete(it)
            active.remove(it)
        }
        // Follows that fed a deleted recording are dropped with it.
        followed.entries.removeIf { it.value.recordingId in gone }
        noteAttributions()
    }

    override suspend fun setup(): ReplaySetupResponse = io {
        val dir = currentRoot()
        // With no folder open, both toggles read as off.
        val (recording, connect) = dir?.let { store.folder(it.toString()) } ?: (false to false)
        ReplaySetupResponse(
            sources = sources.mapNotNull { runCatching { it.setup() }.getOrNull() },
            recording = recording,
            alwaysConnect = connect,
            folder = dir?.toString(),
            recordings = dir?.let { store.count(it.toString()) } ?: 0,
            savedRecordings = store.count(),
            cacheBytes = footprint(),
            retentionDays = retentionDays,
        )
    }
}
