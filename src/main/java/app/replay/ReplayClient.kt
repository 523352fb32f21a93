/*
 * Declares the calls a caller makes on replay recordings: paged and full listing, lookup, file and
 * step download, saved and hidden flags, deletion, counting, setup, handover and review decisions.
 * Seventeen of the twenty functions are suspend functions and must be called from a coroutine.
 * streamSteps, resolveStoragePath and resolveCachePath are plain functions. Extending
 * AutoCloseable lets callers scope an instance with use.
 */
package app.replay

import com.altatix.agentreplay.AgentReplay
import com.altatix.agentreplay.ReplayHandover
import com.altatix.agentreplay.store.RecordingFilter
import com.altatix.agentreplay.store.StoredDecision
import com.altatix.client.request.ReplaySettingsRequest
import com.altatix.client.response.ReplayDetailResponse
import com.altatix.client.response.ReplayFileResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayRecordingsPageResponse
import com.altatix.client.response.ReplaySetupResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.client.response.ReplayStepsResponse
import kotlinx.coroutines.flow.Flow

interface ReplayClient : AutoCloseable {
    /**
     * All three parameters have defaults, so a bare call passes an empty RecordingFilter, a null
     * cursor and AgentReplay.DEFAULT_PAGE as the limit.
     */
    suspend fun listRecordingsPage(
        filter: RecordingFilter = RecordingFilter(),
        cursor: String? = null,
        limit: Int = AgentReplay.DEFAULT_PAGE,
    ): ReplayRecordingsPageResponse

    suspend fun listAllRecordings(): List<ReplayRecordingResponse>

    suspend fun getRecording(id: String): ReplayRecordingResponse

    suspend fun getRecordingDetail(id: String): ReplayDetailResponse

    suspend fun downloadFile(
        recordingId: String,
        fileName: String,
        rangeStart: Long,
    ): ReplayFileResponse

    suspend fun listSteps(
        recordingId: String,
        offset: Long,
        limit: Int,
    ): ReplayStepsResponse

    /**
     * This is not a suspend function: it returns a Flow of Long and step pairs, and the caller
     * collects that Flow from a coroutine.
     */
    fun streamSteps(
        recordingId: String,
        startingAfterId: Long,
    ): Flow<Pair<Long, ReplayStepResponse>>

    suspend fun setRecordingSaved(id: String, saved: Boolean): ReplayRecordingResponse

    suspend fun setRecordingHidden(id: String, hidden: Boolean): ReplayRecordingResponse

    suspend fun deleteRecordings(ids: List<String>)

    suspend fun countRecordings(filter: RecordingFilter): Int

    suspend fun updateSetup(enabled: Boolean): ReplaySetupResponse

    suspend fun getSetup(): ReplaySetupResponse

    suspend fun configureSetup(request: ReplaySettingsRequest): ReplaySetupResponse

    fun resolveStoragePath(home: String, fileName: String): String

    fun resolveCachePath(home: String, fileName: String): String

    suspend fun requestHandover(id: String): ReplayHandover

    suspend fun listDecisions(recordingId: String): List<StoredDecision>

    suspend fun recordDecision(recordingId: String, stepId: String, verdict: String, note: String): StoredDecision

    suspend fun clearRecordings()

    /**
     * The empty companion object lets extension functions be declared on ReplayClient.Companion
     * and called as ReplayClient.name().
     */
    companion object
}
