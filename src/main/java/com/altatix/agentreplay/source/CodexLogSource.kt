/*
 * Finds Codex rollout logs under the `sessions` folder of a Codex home directory and exposes them
 * through AgentLogSource. The session id comes from the rollout filename. Project membership and
 * launch origin come from the first JSON object of the file, which is expected to be
 * `session_meta`. Titles come from a sidecar index, and activity comes from a process scan plus
 * file modification times. Home, process check, clock and PATH are constructor parameters, so they
 * can be replaced.
 */
package com.altatix.agentreplay.source

import com.altatix.agentreplay.reader.CodexRolloutReader
import com.altatix.agentreplay.reader.TranscriptReader
import com.altatix.client.Json
import com.altatix.client.response.ReplayAgentSetupResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Codex, read through [CodexRolloutReader].
 *
 * A session is one rollout file under `sessions/`. The session id is the UUID at the END of the
 * filename, and the project comes from the `session_meta` line inside the file rather than the folder.
 */
class CodexLogSource(
    private val home: Path = LogFiles.home("CODEX_HOME", ".codex"),
    private val running: () -> Boolean = ::codexRunning,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val path: String? = System.getenv("PATH"),
) : AgentLogSource {
    override val id = ID
    override val name = "Codex"
    override val agentTab = "codex"

    private val sessions: Path get() = home.resolve("sessions")

    override fun folders(): List<Path> = listOf(sessions)

    // The root is ignored. A name that does not fully match ROLLOUT yields null.
    override fun sessionOf(file: Path, root: Path): String? =
        ROLLOUT.matchEntire(file.name)?.groupValues?.get(1)

    /** A Codex file is one session, so membership is read from its `session_meta`. */
    override fun belongs(file: Path, root: Path): Boolean? {
        // Null means the first object could not be read, which keeps "unknown" apart from the
        // false of a non-meta first line.
        val meta = LogFiles.firstObjects(file, 1).firstOrNull() ?: return null
        if (meta.path("type").asString("") != "session_meta") return false
        // A blank cwd becomes null before it reaches LogFiles.within.
        val cwd = meta.path("payload").path("cwd").asString("").takeIf { it.isNotBlank() }
        return LogFiles.within(cwd, root)
    }

    // Only an exact true from belongs is kept, so unreadable files (null) drop out like
    // non-members.
    override fun logs(root: Path, since: Long): List<Path> =
        LogFiles.recent(sessions, since, 4) { ROLLOUT.matches(it) }
            .filter { belongs(it, root) == true }

    override fun reader(root: Path): TranscriptReader = CodexRolloutReader(root)

    override fun drivers(): Map<String, SessionDriver> {
        // With no Codex process found, recent files produce no drivers at all.
        if (!running()) return emptyMap()
        // The clock is read once, so the recency window and every busy check use the same instant.
        val now = now()
        return LogFiles.recent(sessions, now - OPEN_MS, 4) { ROLLOUT.matches(it) }
            .associate { log ->
                val written = runCatching { Files.getLastModifiedTime(log).toMillis() }.getOrDefault(0L)
                // The `!!` cannot fail because recent only passed names matching ROLLOUT.
                val id = ROLLOUT.matchEntire(log.name)!!.groupValues[1]
                // Busy means written within BUSY_MS: written 10,000 ms before now gives true,
                // 20,000 ms gives false.
                id to SessionDriver(
                    null,
                    whereOf(log),
                    now - written < BUSY_MS,
                )
            }
    }

    private fun whereOf(log: Path): String? {
        val meta = runCatching { LogFiles.firstObjects(log, 1).firstOrNull() }.getOrNull()
            ?: return null
        if (meta.path("type").asString("") != "session_meta") return null
        val origin = meta.path("payload").path("originator").asString("")
        return when {
            // An empty or missing originator also lands in "terminal".
            origin.contains(CodexRolloutReader.APP_ORIGINATOR) -> "app"
            else -> "terminal"
        }
    }

    /** Codex writes titles to a sidecar `session_index.jsonl`; the last entry for an id wins. */
    override fun title(sessionId: String): String? {
        val index = home.resolve("session_index.jsonl")
        if (!Files.isRegularFile(index)) return null
        return runCatching {
            // The substring prefilter avoids parsing unrelated lines. Malformed lines and blank
            // thread_name entries are skipped, so a later blank entry never hides an earlier
            // title. Any read failure yields null.
            Files.newBufferedReader(index).useLines { lines ->
                lines.filter { sessionId in it }
                    .mapNotNull { runCatching { Json.mapper.readTree(it) }.getOrNull() }
                    .filter { it.path("id").asString("") == sessionId }
                    .mapNotNull { it.path("thread_name").asString("").takeIf(String::isNotBlank) }
                    .lastOrNull()
            }
        }.getOrNull()
    }

    override fun setup(): ReplayAgentSetupResponse {
        val binary = LogFiles.onPath("codex", path)
        val sample = LogFiles.recent(sessions, 0, 4) { ROLLOUT.matches(it) }.firstOrNull()
        // cli_version is read without checking the line type, and a blank value becomes null.
        val version = sample
            ?.let { LogFiles.firstObjects(it, 1).firstOrNull() }
            ?.path("payload")?.path("cli_version")?.asString("")?.takeIf { it.isNotBlank() }
        // Tested requires a version matching TESTED: "0.172.1" passes, while "0.18.0" and a null
        // version give false.
        return ReplayAgentSetupResponse(
            id = id,
            name = name,
            installed = binary != null,
            version = version,
            projectsPath = sessions.toString(),
            projectsReadable = Files.isDirectory(sessions) &&
                Files.isReadable(sessions),
            tested = version?.let { TESTED.containsMatchIn(it) } ?: false,
        )
    }

    companion object {
        const val ID = "codex"

        /** `rollout-<date>-<uuid>.jsonl`; the uuid is the session id. */
        private val ROLLOUT =
            Regex("^rollout-.*-([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})\\.jsonl$")

        /** CLI versions 0.170 - 0.179 count as tested. */
        private val TESTED = Regex("^0\\.17\\d\\.")

        private const val OPEN_MS = 600_000L
        private const val BUSY_MS = 15_000L

        fun codexRunning(): Boolean = ProcessHandle.allProcesses().anyMatch { proc ->
            val info = proc.info()
            val exe = info.command().orElse("").substringAfterLast('/')
            exe == "codex" || info.arguments().map { args -> args.any { "@openai/codex" in it } }.orElse(false)
        }
    }
}
