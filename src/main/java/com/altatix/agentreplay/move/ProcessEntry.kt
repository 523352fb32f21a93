package com.altatix.agentreplay.move

/** One process-table row: pid, parent pid, process-group id. */
public data class ProcessEntry(
    public val pid: Long,
    public val ppid: Long,
    public val pgid: Long,
)
