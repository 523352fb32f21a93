package com.altatix.agentreplay.source

/** The sources this build ships with. */
object AgentLogSources {
    /**
     * Each call builds new source instances, Claude first, then Codex.
     */
    fun default(): List<AgentLogSource> = listOf(ClaudeLogSource(), CodexLogSource())
}
