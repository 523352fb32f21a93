package com.altatix.agentreplay.source

import app.replay.AgentContext
import app.replay.ClaudeTranscriptSource
import com.altatix.agentreplay.reader.ClaudeTranscriptReader
import com.altatix.agentreplay.reader.TranscriptReader
import com.altatix.client.Json
import com.altatix.client.response.ReplayAgentSetupResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension

/**
 * Claude Code driver. The .jsonl files on disk are the transcript source (projects
 * live under `$CLAUDE_CONFIG_DIR/projects`, `~/.claude/projects` by default); live
 * sessions are found through the pid-files under `sessions`, and [reader] parses a
 * transcript into structured events.
 */
class ClaudeLogSource(
    private val config: Path = LogFiles.home("CLAUDE_CONFIG_DIR", ".claude"),
    /** PID-alive probe. Defaults to [ProcessHandle.of]. */
    private val alive: (Long) -> Boolean = { pid -> ProcessHandle.of(pid).map { it.isAlive }.orElse(false) },
    /** The `PATH` searched for the agent binary. */
    private val path: String? = System.getenv("PATH"),
) : AgentLogSource {

    override val id: String get() = ID
    override val name: String get() = "Claude Code"
    override val agentTab: String get() = "claude"

    private val projects get() = config.resolve("projects")
    private val sessions get() = config.resolve("sessions")

    override fun folders(): List<Path> = listOf(projects, sessions)

    /** A log is `<projects>/<workDir-slug>/<sessionId>.jsonl`; the session id is the
     *  file stem, and only logs under a directory starting with the workDir's slug
     *  count. */
    override fun sessionOf(file: Path, root: Path): String? {
        if (!file.name.endsWith(".jsonl")) return null
        val dir = file.parent ?: return null
        // A prefix match also admits directories of nested workDirs (the slug of `/a/b` prefixes
        // that of `/a/b/c`) and of siblings like `/a/bc`; the cwd check in [belongs] narrows
        // these.
        if (dir.parent != projects || !dir.name.startsWith(slug(root))) return null
        return file.nameWithoutExtension
    }

    /** The cwd check: the first non-blank `cwd` among the leading objects decides via
     *  [LogFiles.within]. Without a `cwd`, a parent directory named exactly the
     *  workDir's slug counts as belonging; otherwise null. */
    override fun belongs(file: Path, root: Path): Boolean? {
        val cwd = LogFiles.firstObjects(file, FIRST_LINES)
            .firstNotNullOfOrNull { it.path("cwd").asString("").ifBlank { null } }
            ?: return if (file.parent?.name == slug(root)) true else null
        return LogFiles.within(cwd, root)
    }

    override fun logs(root: Path, since: Long): List<Path> {
        if (!Files.isDirectory(projects)) return emptyList()
        val prefix = slug(root)
        // The stream is collected inside `use` because it is lazy and must be drained before the
        // directory handle closes.
        return Files.list(projects).use { dirs -> dirs.filter { Files.isDirectory(it) && it.name.startsWith(prefix) }.toList() }
            .flatMap { LogFiles.recent(it, since, depth = 1) { name -> name.endsWith(".jsonl") } }
            .filter { belongs(it, root) == true }
    }

    override fun reader(root: Path): TranscriptReader = ClaudeTranscriptReader(root, ClaudeTranscriptSource(AgentContext(), root))

    override fun drivers(): Map<String, SessionDriver> {
        if (!Files.isDirectory(sessions)) return emptyMap()
        return Files.list(sessions).use { files ->
            files.filter { it.name.endsWith(".json") }.toList()
        }.mapNotNull { file ->
            val node = runCatching { Json.mapper.readTree(Files.readString(file)) }.getOrNull() ?: return@mapNotNull null
            // A missing, non-numeric, zero or negative pid reads as 0 and skips the file.
            val pid = node.path("pid").asLong(0).takeIf { it > 0 } ?: return@mapNotNull null
            val session = node.path("sessionId").asString("").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Liveness is probed only after the file parsed and named a session.
            if (!alive(pid)) return@mapNotNull null   // stale pid-file: the run is gone
            session to SessionDriver(
                pid = pid,
                where = ClaudeTranscriptReader.where(node.path("entrypoint").asString("cli")),
                busy = node.path("status").asString("") == "busy",
            )
        }.toMap()
    }

    override fun setup(): ReplayAgentSetupResponse {
        val installed = LogFiles.onPath("claude", path) != null
        // The installed version is read from a session's pid-file — best-effort,
        // absent when none has one.
        val version = runCatching {
            // A missing `sessions` directory throws here, which the outer `runCatching` turns into
            // a null version.
            Files.list(sessions).use { files ->
                files.toList().firstNotNullOfOrNull { file ->
                    runCatching { Json.mapper.readTree(Files.readString(file)).path("version").asString("").takeIf { it.isNotBlank() } }.getOrNull()
                }
            }
        }.getOrNull()
        return ReplayAgentSetupResponse(
            id = id,
            name = name,
            installed = installed,
            version = version,
            projectsPath = projects.toString(),
            projectsReadable = Files.isDirectory(projects) && Files.isReadable(projects),
            tested = version?.let { TESTED.containsMatchIn(it) } ?: false,
        )
    }

    override fun title(sessionId: String): String? = super.title(sessionId)

    companion object {
        const val ID = "claude-code"
        private val TESTED = Regex("^2\\.1\\.")

        /** Claude Code's project-dir name for a workDir: every character outside
         *  `[A-Za-z0-9]` becomes `-` (so `/Users/me/My Repo/api` →
         *  `-Users-me-My-Repo-api`). */
        fun slug(root: Path): String = root.toString().replace(Regex("[^A-Za-z0-9]"), "-")

        /** How many leading objects are scanned for `cwd`. */
        private const val FIRST_LINES = 200
    }
}
