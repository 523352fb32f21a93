package com.altatix.agentreplay.reader

/**
 * Reads one coding agent's transcript format, a line at a time, into the replay's own shape.
 */
interface TranscriptReader {
    /** Turns one transcript line into the items it yields. */
    fun read(line: String): List<ReplayRead>
}
