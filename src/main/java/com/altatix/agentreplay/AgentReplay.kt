package com.altatix.agentreplay

import com.altatix.agentreplay.store.RecordingFilter
import com.altatix.client.request.ReplaySettingsRequest
import com.altatix.client.response.FileChangeResponse
import com.altatix.client.response.ReplayDetailResponse
import com.altatix.client.response.ReplayFileResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayRecordingsPageResponse
import com.altatix.client.response.ReplaySetupResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.client.response.ReplayStepsResponse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** Unified entry point for the replay recorder. */
interface AgentReplay : AutoCloseable {
    /**
     * Callers release the recorder through close(), inherited from AutoCloseable.
     */
    fun start()

    fun follow()

    /**
     * Takes a whole batch of changes in one call.
     */
    fun changed(changes: List<FileChangeResponse>)

    fun driversChanged()

    /** Live list of recordings. */
    val live: StateFlow<List<ReplayRecordingResponse>>

    /** Hand-overs as they are emitted. */
    val handovers: SharedFlow<ReplayHandover>

    /** What drives this agent tab's session, or null. */
    fun drivenFrom(agentTab: String, sessionId: String): String?

    /** The recording of this agent tab's session, or null. */
    fun recordingOf(agentTab: String, sessionId: String): String?

    /** The pair a write to [path] at [at] is attributed to, or null. */
    fun attribute(path: String, at: Long): Pair<String, String>?

    suspend fun recordings(filter: RecordingFilter = RecordingFilter(), after: String? = null, limit: Int = DEFAULT_PAGE): ReplayRecordingsPageResponse?

    /** Terminal recordings history. */
    suspend fun terminalHistory(): List<ReplayRecordingResponse>?

    suspend fun recording(id: String): ReplayDetailResponse?

    /** A page of steps after [after], at most [limit]. */
    suspend fun steps(id: String, after: Long, limit: Int = 500): ReplayStepsResponse?

    /** Steps after [after], followed as they are recorded. */
    fun followSteps(id: String, after: Long): Flow<Pair<Long, ReplayStepResponse>>

    /** A file's content at [path] as of [seq]. */
    suspend fun file(id: String, path: String, seq: Long): ReplayFileResponse?

    /** Star toggle. */
    suspend fun star(id: String, starred: Boolean): ReplayRecordingResponse?

    /** Stop toggle. */
    suspend fun stop(id: String, stopped: Boolean): ReplayRecordingResponse?

    suspend fun delete(ids: List<String>)

    /** Deletes recordings matching [filter]; returns the number deleted. */
    suspend fun deleteMatching(filter: RecordingFilter): Int?

    /** Clears recordings. */
    suspend fun clear(all: Boolean): ReplaySetupResponse?

    /** The recorder's current setup. */
    suspend fun setup(): ReplaySetupResponse?

    /** Applies replay settings and returns the resulting setup. */
    suspend fun settings(request: ReplaySettingsRequest): ReplaySetupResponse?

    /** The hand-over for recording [id], or null. */
    suspend fun handover(id: String): ReplayHandover?

    companion object {
        // Page size recordings() uses when no limit is passed.
        const val DEFAULT_PAGE = 50
        // Upper page size, four times DEFAULT_PAGE.
        const val MAX_PAGE = 200
    }
}
