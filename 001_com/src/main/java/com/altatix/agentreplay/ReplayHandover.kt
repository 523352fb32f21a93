package com.altatix.agentreplay

import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.ReplayRecordingResponse

/**
 * Groups a recording with its tab, session and steps; model may be null.
 */
data class ReplayHandover(
    val recording: ReplayRecordingResponse,
    val agentTab: String,
    val sessionId: String,
    val model: String?,
    val steps: List<AgentItemResponse>,
)
