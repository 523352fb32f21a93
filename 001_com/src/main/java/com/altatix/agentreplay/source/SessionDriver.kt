package com.altatix.agentreplay.source

/**
 * What is running against a transcript: its process, where it runs, whether
 * it is busy, and the state its session reports.
 */
data class SessionDriver(
    val pid: Long?,
    val where: String?,
    val busy: Boolean,
    val status: String? = null,
    val kind: String? = null,
    val entrypoint: String? = null,
    val started: Long? = null,
)
