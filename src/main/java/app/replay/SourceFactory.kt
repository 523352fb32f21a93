/*
 * Builds the log source list: a Claude agent then a Codex agent, both given the same context.
 */
package app.replay

import com.altatix.agentreplay.source.AgentLogSource

object SourceFactory {
    fun createSources(context: AgentContext): List<AgentLogSource> =
        listOf(ClaudeAgent(context), CodexAgent(context))
}
