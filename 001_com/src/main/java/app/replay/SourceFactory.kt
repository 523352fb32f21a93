package app.replay

object SourceFactory {
    /**
     * Builds a fresh list per call, Claude first, both sharing the same context.
     */
    fun createSources(context: AgentContext): List<ReplayAgent> =
        listOf(ClaudeAgent(context), CodexAgent(context))
}
