package com.altatix.agentreplay

import app.replay.ReplayAgent
import com.altatix.agentreplay.reader.ReplayRead
import com.altatix.agentreplay.store.StoredRecording
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * Lists agent sessions whose logs contain a terminal turn as [StoredRecording] rows.
 */
internal object TerminalLogHistory {

    fun findRecordings(
        root: Path,
        agents: List<ReplayAgent>,
        since: Long,
        filter: (ReplayAgent, String) -> Boolean,
    ): List<StoredRecording> {
        // Agents with no agentTab are skipped. A failing listPathsSince yields no paths for that
        // agent, and paths with no session or no readable mtime are dropped.
        val candidates = agents.asSequence()
            .filter { it.agentTab != null }
            .flatMap { agent ->
                runCatching { agent.listPathsSince(root, since) }
                    .getOrDefault(emptyList())
                    .asSequence()
                    .mapNotNull { path ->
                        val session = agent.diffPaths(path, root) ?: return@mapNotNull null
                        val mtime = runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrNull()
                            ?: return@mapNotNull null
                        Candidate(agent, path, session, mtime)
                    }
            }
            .filter { it.updatedAt >= since }

        // The newest file per agent session wins; at most 200 sessions are read.
        return candidates
            .sortedByDescending { it.updatedAt }
            .distinctBy { it.source.id to it.session }
            .filter { filter(it.source, it.session) }
            .take(200)
            .mapNotNull {
                // The sequence is lazy, so the logs are read here. Interruption is checked before
                // each one and aborts the whole list instead of returning part of it.
                if (Thread.currentThread().isInterrupted) throw InterruptedException()
                // A log that throws while being read is skipped, so it does not fail the other
                // rows.
                runCatching { buildRecording(root, it) }.getOrNull()
            }
            .toList()
    }

    private data class Candidate(
        val source: ReplayAgent,
        val file: Path,
        val session: String,
        val updatedAt: Long,
    )

    /**
     * Builds a row from the first terminal turn in the first 200 lines of the log. Returns null
     * when the agent does not accept the file or no terminal turn is found.
     */
    private fun buildRecording(root: Path, candidate: Candidate): StoredRecording? {
        val (source, file, session, updatedAt) = candidate
        /**
         * A null answer counts as no match, the same as false.
         */
        if (source.contentsMatch(file, root) != true) return null
        val replays = source.loadSession(root)

        var fallbackTitle: String? = null
        var command: ReplayRead.Turn? = null
        Files.newBufferedReader(file).use { reader ->
            reader.lineSequence()
                .take(200)
                .flatMap { line -> replays.loadReplays(line).asSequence() }
                .forEach {
                    // Every Meta with a non-blank title overwrites the last, so the final one
                    // wins. Only the first terminal Turn is kept.
                    when (it) {
                        is ReplayRead.Meta -> {
                            if (!it.title.isNullOrBlank()) fallbackTitle = it.title
                        }

                        is ReplayRead.Turn -> {
                            if (command == null && it.where == "terminal") command = it
                        }
                    }
                }
        }
        val turn = command ?: return null

        // Title: the agent's own session title, else the log's title, else the first prompt line.
        val promptSummary = turn.prompt.lineSequence()
            .firstOrNull { it.isNotBlank() }
            ?.trim()
            .orEmpty()
            .let { if (it.length <= 80) it else it.take(79).trimEnd() + "…" }
        val fallbackSummary = promptSummary.ifBlank { "${source.name} session" }
        val title = source.lookupSession(session)
            ?.takeIf { it.isNotBlank() }
            ?: fallbackTitle
            ?: fallbackSummary

        /**
         * The id depends only on root, agent id and session, so rescans give a session the same
         * id. The NUL separators keep "ab"+"c" distinct from "a"+"bc".
         */
        val id = UUID.nameUUIDFromBytes(
            "$root\u0000${source.id}\u0000$session".toByteArray(),
        ).toString()
        return StoredRecording(
            id = "terminal-history-$id",
            rootPath = root.toString(),
            agentId = source.id,
            sessionId = session,
            sourcePath = file.toString(),
            title = title,
            startedAt = turn.at,
            endedAt = updatedAt,
            labels = setOf("terminal"),
            lastActivityAt = updatedAt,
        )
    }

}
