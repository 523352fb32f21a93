package com.altatix.client.response

/** One stored version of a file in a recording: when, which step, what kind of change, and its line counts. */
data class ReplayFileVersionResponse(
    val seq: Long,
    val at: Long,
    val path: String,
    val kind: String,
    val step: String?,
    val added: Int,
    val removed: Int,
    val baselineLost: Boolean,
    val afterUnknown: Boolean = false,
)
