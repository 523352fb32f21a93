package com.altatix.agentreplay

import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.ReplayRecordingResponse

/** A recording handed over to an agent tab's session, with its model and steps. */
data class ReplayHandover(
    val recording: ReplayRecordingResponse,
    val agentTab: String,
    val sessionId: String,
    val model: String?,
    val steps: List<AgentItemResponse>,
)
