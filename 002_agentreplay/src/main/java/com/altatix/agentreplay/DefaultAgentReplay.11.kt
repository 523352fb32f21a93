package com.altatix.agentreplay

import com.altatix.agentreplay.source.SessionDriver
import com.altatix.client.response.FileChangeResponse
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

class DefaultAgentReplay : AgentReplay {

    /** The last folder, recording flag and drivers taken together as one snapshot. */
    private val seen = AtomicReference(Seen(folder = null, recordingOn = false, drivers = emptyMap()))

    private var recordingOn = false
    /**
     * Stamped onto each Backfill, so work created under an earlier generation can be told apart
     * from work created under the current one.
     */
    private var generation = 0
    private var folder: Path? = null
    private var drivers: Map<String, Map<String, SessionDriver>> = emptyMap()

    private data class Seen(
        val folder: Path?, val recordingOn: Boolean, val drivers: Map<String, Map<String, SessionDriver>>,
    )

    /** The raw content of one kept file, or why there is not one. */
    private sealed interface Text {
        data class Kept(val text: String) : Text

        // The content was not kept; only its size is recorded.
        data class NotKept(val size: Long) : Text

        data object Gone : Text
    }

    /** An item in flight: its id, its category and an optional path. */
    private data class Running(val id: String, val category: String, val path: String?)

    /** A unit of work handled by the replay. */
    sealed interface Work {
        /**
         * A plain class, not a data class: two Log items for the same file are never equal, so
         * neither is dropped as a duplicate.
         */
        class Log(val file: Path) : Work

        /** A file to backfill, tagged with the generation it was created under. */
        data class Backfill(val file: Path, val generation: Int) : Work

        data object Drivers : Work

        /** The files the agent changed. */
        data class Changes(val changes: List<FileChangeResponse>) : Work

        data object Follow : Work

        /** Runs the given block. */
        class Call(val block: () -> Unit) : Work
    }
}
