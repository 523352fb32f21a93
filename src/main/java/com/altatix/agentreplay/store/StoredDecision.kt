package com.altatix.agentreplay.store

/**
 * A stored decision for one turn of a recording.
 */
data class StoredDecision(
    val recordingId: String,
    val turnId: String,
    val state: String,
    val note: String,
    val lastSeq: Long,
    val updatedAt: Long,
)
