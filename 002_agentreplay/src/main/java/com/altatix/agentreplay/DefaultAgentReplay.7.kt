package com.altatix.agentreplay

import com.altatix.agentreplay.source.AgentLogSource
import com.altatix.agentreplay.store.BlobStore
import com.altatix.agentreplay.store.RecordingCursor
import com.altatix.agentreplay.store.RecordingFilter
import com.altatix.agentreplay.store.ReplayStore
import com.altatix.client.response.ReplayAgentNameResponse
import com.altatix.client.response.ReplayDetailResponse
import com.altatix.client.response.ReplayFileResponse
import com.altatix.client.response.ReplayFileVersionResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayRecordingsPageResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.client.response.ReplayStepsResponse
import com.altatix.client.response.ReplayTurnResponse
import com.altatix.eventlog.EventStreams
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

// Excerpt of DefaultAgentReplay: this part serves recording lists, recording details,
// steps, file versions, starring and deletion, and the live-id lookup they share.
// Members used here but declared in other parts:
//   private fun catchUp(id: String)
//   private fun publish()
//   private fun forget(ids: List<String>)
//   private fun responses(recordings: List<StoredRecording>): List<ReplayRecordingResponse>
//   private fun currentRoot(): Path?
//   private fun notFound(): Nothing
//   private suspend fun <T> io(block: () -> T): T
//   private suspend fun <T> call(block: () -> T): T
//   private class Seen
internal class DefaultAgentReplay(
    root: () -> Path?,
    store: ReplayStore,
    blobs: BlobStore,
    sources: List<AgentLogSource>,
) : AgentReplay {
    private val root = root
    private val store = store
    private val blobs = blobs
    private val sources = sources

    private val watching = mutableSetOf<String>()
    private val seen = AtomicReference(Seen())
    private val published = MutableStateFlow<List<ReplayRecordingResponse>>(emptyList())
    private val live: StateFlow<List<ReplayRecordingResponse>> = published.asStateFlow()
    private val streams = EventStreams<ReplayStepResponse>()

    override suspend fun recordings(
        filter: RecordingFilter,
        after: String?,
        limit: Int,
    ): ReplayRecordingsPageResponse =
        io {
                val path = currentRoot()
                if (path == null) return@io ReplayRecordingsPageResponse(emptyList(), null, 0, emptyList())
                val workspace = path.toString()
                // Clamp the page size to 1..200; a limit of 500 pages by 200.
                val size = limit.coerceIn(1, 200)
                val cursor = RecordingCursor.decode(after)
                // Sessions the drivers currently hold, kept only when their stored recording
                // belongs to this workspace.
                val boosted = liveIds(workspace)
                // Live recordings lead the first page only, newest first.
                val first = cursor == null && after.isNullOrEmpty()
                // The live rows are only on the first page, where no cursor was decoded and no
                // after was given.
                val head = if (first) responses(store.listedAmong(workspace, filter, boosted)) else emptyList()
                // Fetch one row past the page size: with size 200, 201 rows mean another page
                // exists and only the first 200 are shown.
                val tail =
                    store.page(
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
                            // The cursor takes the last shown row's updatedAt and id, the same
                            // keys the head is sorted on.
                            val last = shown.last()
                            RecordingCursor(last.updatedAt, last.id).encode()
                        } else {
                            null
                        },
                    total = store.countListed(workspace, filter),
                    agents =
                        store.agentsListed(workspace).map { agent ->
                            ReplayAgentNameResponse(
                                id = agent,
                                name = sources.firstOrNull { it.id == agent }?.name ?: agent,
                            )
                        },
                )
            }

    override suspend fun deleteMatching(filter: RecordingFilter): Int {
        // Ids are collected in io and then removed by delete in a later call, so the returned
        // count is of the ids listed.
        val ids = io {
            val path = currentRoot() ?: throw ReplayException(
                "REPLAY_NO_FOLDER",
                "Open a folder first: its recordings are what is deleted.")
            store.idsListed(path.toString(), filter)
        }
        // Ids that no longer resolve to a recording are skipped there.
        delete(ids)
        return ids.size
    }

    private fun liveIds(workspace: String): List<String> =
        seen.get().drivers.flatMap { (agent, group) ->
            group.keys.mapNotNull { session ->
                store.bySession(agent, session)?.takeIf { it.workspace == workspace }?.id
            }
        }

    override suspend fun recording(id: String): ReplayDetailResponse =
        io {
                val row = store.recording(id) ?: return@io notFound()
                ReplayDetailResponse(
                    recording = responses(listOf(row)).first(),
                    turns =
                        store.turns(id).map { t ->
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
                        store.versions(id).map { v ->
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
                store.recording(id) ?: return@io notFound()
                // Clamp to 1..1000. A next cursor is given only for a full page, so a full last
                // page costs one more empty request.
                val page = store.steps(id, after, limit.coerceIn(1, 1000))
                ReplayStepsResponse(
                    steps = page,
                    nextAfter = if (page.size == limit.coerceIn(1, 1000)) page.last().seq else null,
                )
            }

    override fun followSteps(id: String, after: Long): Flow<Pair<Long, ReplayStepResponse>> {
        // watching.add is reached only for published recordings and is true once per id, so
        // catchUp runs for the first follower only; later ones follow the stream as it is.
        val live = published.value.any { it.id == id } && watching.add(id)
        // With no stream for the id, followers get an empty flow.
        return if (!live) streams.follow(id, after) ?: emptyFlow()
        else
            flow {
                // Bring the stream up to date before following it.
                call { catchUp(id) }
                val own = streams.follow(id, after)
                if (own != null) emitAll(own)
            }
    }

    override suspend fun file(id: String, path: String, seq: Long): ReplayFileResponse =
        io {
                store.recording(id) ?: return@io notFound()
                val version = store.version(id, path, seq)
                // No version at this seq means the file is unchanged here. Its content is the
                // before of the next version, so before equals after.
                if (version == null) {
                    val next = store.nextVersion(id, path, seq)
                    val before = next?.beforeHash?.let(blobs::get)
                    return@io ReplayFileResponse(
                        path = path,
                        seq = seq,
                        before = before,
                        after = before,
                        baselineKnown = next == null || next.beforeKnown,
                        at = null,
                    )
                }
                val before = version.beforeHash?.let(blobs::get)
                val after = version.afterHash?.let(blobs::get)
                ReplayFileResponse(
                    path = path,
                    seq = seq,
                    before = before,
                    after = after,
                    baselineKnown = version.kind == "delete" || version.afterHash != null,
                    size = version.size,
                    at = version.seq,
                )
            }

    override suspend fun star(id: String, starred: Boolean): ReplayRecordingResponse =
        call {
            val row = store.recording(id) ?: return@call notFound()
            store.update(row.copy(starred = starred))
            responses(listOf(row.copy(starred = starred))).first()
        }

    override suspend fun delete(ids: List<String>) {
        call {
            val known = ids.filter { store.recording(it) != null }
            // Forget before sweeping, so store.hashes() no longer holds the removed recordings'
            // hashes and their blobs are freed.
            forget(known)
            blobs.sweep(store.hashes())
            // Publish last so the live list drops the deleted recordings.
            publish()
        }
    }

}
