package com.altatix.agentreplay.store

/**
 * One user turn of a recording, with its [firstSeq, lastSeq] range into the recording's events.
 */
data class StoredTurn(
    val recordingId: String,
    val id: String,
    val prompt: String,
    val place: String,
    val at: Long,
    val endedAt: Long?,
    val firstSeq: Long,
    val lastSeq: Long,
)
