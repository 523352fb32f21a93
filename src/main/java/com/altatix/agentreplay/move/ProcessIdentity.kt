package com.altatix.agentreplay.move

/**
 * A process identified by its [pid] and, when known, its start time [startedAt].
 */
public data class ProcessIdentity(val pid: Long, val startedAt: Long? = null) {
    /** True when both the pids and the start times match. */
    fun sameAs(other: ProcessIdentity): Boolean =
        pid == other.pid && startedAt == other.startedAt
}
