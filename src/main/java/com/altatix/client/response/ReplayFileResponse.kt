package com.altatix.client.response

/** A file of a recording as of one step number: its content, the content before, and what is known about both. */
data class ReplayFileResponse(
    val path: String,
    val seq: Long,
    val content: String? = null,
    val before: String? = null,
    val baselineKnown: Boolean = false,
    val size: Long? = null,
    val at: Long? = null,
    val truncated: Boolean = false,
    val status: Boolean = false,
)
