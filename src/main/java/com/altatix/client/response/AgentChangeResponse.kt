package com.altatix.client.response

/** One file change shown on a step: the file, add/update/delete, line counts, diff hunks, and whether it lies inside the session's folder. */
data class AgentChangeResponse(
    val path: String,
    val kind: String,
    val additions: Int,
    val deletions: Int,
    val hunks: List<String>,
    val inside: Boolean,
)
