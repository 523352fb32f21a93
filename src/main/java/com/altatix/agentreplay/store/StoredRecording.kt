package com.altatix.agentreplay.store

/**
 * A stored recording: its metadata plus a few rollups — id, title, model, tokens, stars and counts.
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
    // Token totals for the recording.
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    // The event places present in this recording.
    val places: Set<String> = emptySet(),
    val starred: Boolean = false,
    // True once an export has been imported for this recording.
    val imported: Boolean = false,
    // Capture-lifecycle flags.
    val stopped: Boolean = false,
    val started: Boolean = false,
    // How far the source has been read: the byte offset the next read resumes from, and the
    // highest seq seen.
    val readBytes: Long = 0,
    val lastSeq: Long = 0,
    // Which ingest feeds this recording's content; starts as [READING].
    val readWith: Int = READING,
    val createdAt: Long,
) {
    // Default [readWith] value.
    companion object { const val READING = 1 }
}
