package com.altatix.client.response

/** One page of the recordings list, with the cursor of the next page, the total and the agents present. */
data class ReplayRecordingsPageResponse(
    val recordings: List<ReplayRecordingResponse>,
    val nextCursor: String?,
    val total: Int,
    val agents: List<ReplayAgentNameResponse>,
)
