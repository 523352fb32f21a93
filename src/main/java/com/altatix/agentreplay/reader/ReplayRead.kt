package com.altatix.agentreplay.reader

import com.altatix.client.response.AgentItemResponse
import java.nio.file.Path

/**
 * The events a replay is read into.
 */
sealed interface ReplayRead {
    /** Session-level context; every field is optional. */
    data class Meta(
        val sessionId: String? = null,
        val cwd: String? = null,
        val branch: String? = null,
        val version: String? = null,
        val model: String? = null,
        val title: String? = null,
        val at: Long? = null,
        val where: String? = null,
    ) : ReplayRead

    /** A turn: its [prompt] and where it sits ([where]). */
    data class Turn(
        val id: String,
        val prompt: String,
        val where: String,
        val at: Long
    ) : ReplayRead

    /** The end of the turn [id]. */
    data class TurnEnd(val id: String, val at: Long) : ReplayRead

    /** A single step, wrapping its [item]. */
    data class Step(val item: AgentItemResponse) : ReplayRead

    /**
     * A file edit at [path], tied to the step [stepId]. [before] and [after] hold the file text when known,
     * [beforeKnown] tells whether [before] is known, [deleted] marks the path as removed, and [diff] is an
     * optional diff summary.
     */
    data class Edit(
        val path: Path,
        val stepId: String,
        val at: Long,
        val before: String? = null,
        val beforeKnown: Boolean = false,
        val after: String? = null,
        val deleted: Boolean = false,
        val diff: String? = null,
    ) : ReplayRead

    /** Turn usage: [input]/[output] counts, whether they are [absolute], and the [cacheRead]/[cacheWrite] lanes. */
    data class Usage(
        val input: Long,
        val output: Long,
        val absolute: Boolean,
        val cacheRead: Long = 0,
        val cacheWrite: Long = 0,
    ) : ReplayRead
}
