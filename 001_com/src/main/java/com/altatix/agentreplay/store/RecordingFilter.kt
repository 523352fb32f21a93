package com.altatix.agentreplay.store

/**
 * Recordings-list filter: an optional agent name plus optional search words.
 */
data class RecordingFilter(
    val agent: String? = null,
    val words: String? = null,
)
