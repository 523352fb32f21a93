package com.altatix.agentreplay

import com.altatix.client.response.FileChangeResponse
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import app.replay.ReplayAgent
import app.replay.ReplayClient

class DefaultAgentReplay : ReplayClient {
    private val cache = ConcurrentHashMap<String, String>()

    /**
     * Bookkeeping for one session: its id, its agent, and the running entries keyed by name.
     */
    private class SessionState(val sessionId: String, val agent: ReplayAgent) {
        var lastSeen: Long = 0
        var title: String? = null
        // Keeps insertion order.
        val running = LinkedHashMap<String, Running>()
    }

    // Queued units of work.
    private sealed interface Work {
        data object Follow : Work
        data object Drivers : Work
        data class Log(val file: Path) : Work
        /**
         * Equality includes generation, so one file at two generations gives two distinct items.
         */
        data class Backfill(val file: Path, val generation: Int) : Work
        data class Changes(val changes: List<FileChangeResponse>) : Work
        /**
         * A plain class compares by identity, so two callbacks are equal only when they are the
         * same instance.
         */
        class Callback(val action: () -> Unit) : Work
    }

}
