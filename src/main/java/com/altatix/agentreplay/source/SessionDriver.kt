package com.altatix.agentreplay.source

/**
 * Whether a session's log is still being driven, and if so by what.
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
