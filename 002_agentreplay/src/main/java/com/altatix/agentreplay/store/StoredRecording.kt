package com.altatix.agentreplay.store

/**
 * Stored summary of a recording.
 */
data class StoredRecording(
    val id: String,
    val workspace: String,
    val agent: String,
    val sessionId: String,
    val source: String,
    val title: String,
    val aiTitle: Boolean = false,
    val cwd: String? = null,
    val branch: String? = null,
    val model: String? = null,
    val agentVersion: String? = null,
    val startedAt: Long,
    val updatedAt: Long,
    val turns: Int = 0,
    val steps: Int = 0,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val places: Set<String> = emptySet(),
    val starred: Boolean = false,
    val imported: Boolean = false,
    val stopped: Boolean = false,
    val started: Boolean = false,
    val readBytes: Long = 0,
    val lastSeq: Long = 0,
    val createdAt: Long,
)
