package com.altatix.agentreplay.source

import com.altatix.agentreplay.reader.TranscriptReader
import com.altatix.client.response.ReplayAgentSetupResponse
import java.nio.file.Path

/** Everything the app needs to know about one coding agent's log format. */
interface AgentLogSource {
    /** Stable identifier of the agent. */
    val id: String

    /** Display name of the agent. */
    val name: String

    /** Tab the agent is grouped under, or null when it has none. */
    val agentTab: String?

    /** Folders this agent's logs may live in. */
    fun folders(): List<Path>

    /** The session a log file belongs to, if it can be told. */
    fun sessionOf(file: Path, root: Path): String?

    /** Whether the file is ours to read. Null means the source cannot say. */
    fun belongs(file: Path, root: Path): Boolean?

    /** The logs under `root` changed since the given time. */
    fun logs(root: Path, since: Long): List<Path>

    /** The reader for this agent's line format. */
    fun reader(root: Path): TranscriptReader

    /** The session drivers this source offers, keyed by id. */
    fun drivers(): Map<String, SessionDriver>

    /** The title the agent stored for a session, if any. */
    fun title(sessionId: String): String? = null

    /** The agent's setup contract. */
    fun setup(): ReplayAgentSetupResponse
}
