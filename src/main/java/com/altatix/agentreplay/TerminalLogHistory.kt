/*
 * Turns agent log files under a workspace root into replay-only recordings. read asks each source
 * that has an agent tab for its logs and pairs each with a session and a modification time. Logs
 * modified before since are dropped, the rest are sorted newest first, deduplicated and checked
 * for availability. summarize then reads a short header of each log through the source's reader.
 * Errors in listing a source, reading a file time or summarizing a log drop only that item, while
 * an interrupted thread ends the whole run.
 */
package com.altatix.agentreplay

import com.altatix.agentreplay.reader.ReplayRead
import com.altatix.agentreplay.reader.TranscriptReader
import com.altatix.agentreplay.source.AgentLogSource
import com.altatix.agentreplay.store.StoredRecording
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * Read-only discovery/indexing for agent logs that ended up in terminal tabs.
 *
 * Logs are only read, never written; each one whose first prompt came from a terminal becomes a
 * replay-only [StoredRecording].
 */
object TerminalLogHistory {
    /**
     * Applied after dedup and the availability check, so skipped logs don't use up slots.
     */
    private const val MAX_LOGS = 200
    /**
     * Only this many leading lines are parsed, so a terminal turn that appears later is not found.
     */
    private const val HEADER_LINES = 200

    /**
     * Sorting comes before distinctBy, so the newest file for each source and session pair is
     * kept. Because the sequence is lazy, summarize runs on at most MAX_LOGS candidates.
     */
    fun read(
        root: Path,
        sources: List<AgentLogSource>,
        since: Long,
        available: (AgentLogSource, String) -> Boolean,
    ): List<StoredRecording> =
        sources
            .asSequence()
            .filter { it.agentTab != null }
            .flatMap { candidatesOf(it, root, since) }
            .filter { it.updatedAt >= since }
            .sortedByDescending { it.updatedAt }
            .distinctBy { it.source.id to it.session }
            .filter { available(it.source, it.session) }
            .take(MAX_LOGS)
            .mapNotNull { summarizeSafely(root, it) }
            .toList()

    private data class Candidate(val source: AgentLogSource, val file: Path, val session: String, val updatedAt: Long)

    // Per-source scans touch disk. A failure while listing one source's logs
    // shouldn't stop the other sources' logs from being read.
    private fun candidatesOf(source: AgentLogSource, root: Path, since: Long): Sequence<Candidate> =
        runCatching { source.logs(root, since) }
            .getOrDefault(emptyList())
            .asSequence()
            .mapNotNull { candidateOf(source, root, it) }

    private fun candidateOf(source: AgentLogSource, root: Path, file: Path): Candidate? {
        // A file whose session can't be resolved, or whose modification time can't be read, yields
        // no candidate.
        val session = source.sessionOf(file, root) ?: return null
        val at = runCatching { Files.getLastModifiedTime(file).toMillis() }.getOrNull() ?: return null
        return Candidate(source, file, session, at)
    }

    private fun summarizeSafely(root: Path, candidate: Candidate): StoredRecording? {
        // Checked before runCatching, which would otherwise swallow a cancellation along with
        // ordinary errors.
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        return runCatching { summarize(root, candidate) }.getOrNull()
    }

    private fun summarize(root: Path, candidate: Candidate): StoredRecording? {
        val (source, file, session, updatedAt) = candidate
        // A null answer from belongs is treated like false.
        if (source.belongs(file, root) != true) return null
        val reader: TranscriptReader = source.reader(root)
        var title: String? = null
        var first: ReplayRead.Turn? = null
        Files.newBufferedReader(file).use { log ->
            log.lineSequence().take(HEADER_LINES).flatMap(reader::read).forEach {
                // Each later non-blank Meta title replaces the earlier one, while only the first
                // turn marked as terminal is kept.
                when (it) {
                    is ReplayRead.Meta -> if (!it.title.isNullOrBlank()) title = it.title
                    is ReplayRead.Turn -> if (first == null && it.where == "terminal") first = it
                    else -> Unit
                }
            }
        }
        val turn = first ?: return null
        // Title: the agent's own session title, else the log's title, else the first prompt line.
        val promptSummary = turn.prompt.lineSequence()
            .firstOrNull { it.isNotBlank() }
            ?.trim()
            .orEmpty()
            .let { if (it.length <= 80) it else it.take(79).trimEnd() + "…" }
        val fallbackSummary = promptSummary.ifBlank { "${source.name} session" }
        val id =
            "terminal-history-${UUID.nameUUIDFromBytes("$root\u0000${source.id}\u0000$session".toByteArray())}"
        return StoredRecording(
            id = id,
            workspace = root.toString(),
            agent = source.id,
            sessionId = session,
            source = file.toString(),
            title = source.title(session)?.takeIf { it.isNotBlank() } ?: title ?: fallbackSummary,
            startedAt = turn.at,
            updatedAt = updatedAt,
            places = setOf("terminal"),
            createdAt = updatedAt,
        )
    }
}
