package com.altatix.agentreplay.reader

import com.altatix.client.response.AgentItemResponse
import java.nio.file.Path

/**
 * A normalized read of one agent's native session store.
 */
internal sealed interface ReplayRead {
    /**
     * Session-level facts.
     *
     * [sessionId] is the native session id, when the agent's file carries one.
     */
    data class Meta(
        val sessionId: String? = null,
        val cwd: String? = null,
        val branch: String? = null,
        val version: String? = null,
        val model: String? = null,
        val title: String? = null,
        /** Epoch millis of this meta record, when known. */
        val at: Long? = null,
        /** Source position of this meta record. */
        val where: String? = null,
    ) : ReplayRead

    /**
     * Opens turn [id] with its [prompt]; [where]/[at] are the source position + epoch millis.
     */
    data class Turn(val id: String, val prompt: String, val where: String, val at: Long) : ReplayRead

    /** Marks [id] settled at epoch [at]. */
    data class TurnEnd(val id: String, val at: Long) : ReplayRead

    /** One emitted item. */
    data class Step(val item: AgentItemResponse) : ReplayRead

    /**
     * A file edit. [before] is the baseline content, complete when [beforeKnown]; [after] is the new
     * content; [deleted] marks the file as removed; [diff] is an optional diff.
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
