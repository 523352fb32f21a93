package app.replay

import com.altatix.agentreplay.reader.ClaudeTranscriptReader
import com.altatix.agentreplay.reader.TranscriptReader
import com.altatix.agentreplay.source.AgentLogSource
import com.altatix.agentreplay.source.ClaudeSessionFile
import com.altatix.agentreplay.source.SessionDriver
import com.altatix.client.Json
import com.altatix.client.response.ReplayAgentSetupResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension

class ClaudeAgent(
    private val context: AgentContext,
    private val claudeHome: Path = FileSearch.resolveDataDir("CLAUDE_CONFIG_DIR", ".claude"),
    private val isAlive: (Long) -> Boolean = { pid -> isPidAlive(pid) },
    private val startTime: (Long) -> Long? = { pid -> pidStartTime(pid) },
    private val pathVariable: String? = System.getenv("PATH"),
) : AgentLogSource {
    override val id: String = "claude-code"
    override val name: String = "Claude Code"
    override val agentTab: String = "claude"

    private fun projectsDir(): Path = claudeHome.resolve("projects")

    private fun sessionsDir(): Path = claudeHome.resolve("sessions")

    override fun folders(): List<Path> {
        return listOf<Path>(this.projectsDir(), this.sessionsDir())
    }

    // Returns the file name without .jsonl as the session id, or null unless the file's
    // grandparent is the projects dir and its parent dir name starts with an encoding of path.
    override fun sessionOf(file: Path, path: Path): String? {
        if (!file.name.endsWith(".jsonl")) {
            return null
        }
        val parent = file.toAbsolutePath().normalize().parent ?: return null
        val grandparent: Path? = parent.parent
        if (grandparent == null) {
            return null
        }

        // real session: <claudeHome>/projects/<encoded-project-dir>/<session-id>.jsonl
        val projectsRoot = this.projectsDir().toAbsolutePath().normalize()
        val projectsReal: Path? = try {
            projectsRoot.toRealPath()
        } catch (e: Throwable) {
            null
        }
        val grandparentReal: Path? = try {
            grandparent.toRealPath()
        } catch (e: Throwable) {
            null
        }
        // The grandparent passes if it equals the normalized projects root. Otherwise the root
        // must resolve to a real path, and either the grandparent or its own real path must equal
        // it, so a symlinked claudeHome still matches. A failed toRealPath gives null, which never
        // matches.
        if (grandparent != projectsRoot && (projectsReal == null || grandparent != projectsReal && grandparentReal != projectsReal)) {
            return null
        }

        // match the symlink-normalized path too, so a cwd under a symlinked dir still resolves
        val encodings = listOfNotNull<String>(
            encodeProjectDir(path),
            try {
                encodeProjectDir(path.toRealPath())
            } catch (e: Throwable) {
                null
            }).distinct()

        // This is a prefix test, so the dir for /a/app-old also passes for /a/app. logs narrows
        // such hits with belongs.
        if (!encodings.any { enc ->
                parent.name.startsWith(
                    enc
                )
            }
        ) {
            return null
        }

        return file.nameWithoutExtension
    }

    // Gives three results. Up to 200 JSON lines are read, and the first non-blank cwd decides via
    // isUnderDirectory. Without one, an exact dir-name match gives true and anything else gives
    // null, meaning undecided.
    override fun belongs(file: Path, path: Path): Boolean? {
        val cwd = FileSearch.readJsonLines(file, 200)
            .map { node -> node.path("cwd").asString("") }
            .firstOrNull { s -> s.isNotBlank() }

        if (cwd != null) {
            return FileSearch.isUnderDirectory(cwd, path)
        }

        // no cwd line: fall back to comparing the parent directory with the project key for path
        return if (file.parent?.name == encodeProjectDir(path)) true else null
    }

    override fun logs(path: Path, sinceMillis: Long): List<Path> {
        val dir = this.projectsDir()
        if (!Files.isDirectory(dir)) return emptyList<Path>()

        val key = encodeProjectDir(path)

        // use closes the directory stream even if filtering throws.
        val projectDirs: List<Path> = Files.list(dir).use { stream ->
            stream.filter { p -> this.isProjectDir(key, p) }.toList()
        }

        val collected: MutableList<Path> = ArrayList<Path>()
        for (projectDir in projectDirs) {
            collected.addAll(
                FileSearch.findFilesModifiedSince(
                    projectDir,
                    sinceMillis,
                    1,
                    { name -> name.endsWith(".jsonl") })
            )
        }

        // dir-key is loose; confirm each hit belongs to path
        return collected.filter { file ->
            this.belongs(
                file, path
            ) == true
        }
    }

    private fun isProjectDir(key: String, p: Path): Boolean {
        return Files.isDirectory(p) && p.name.startsWith(key)
    }

    override fun reader(root: Path): TranscriptReader {
        return ClaudeTranscriptReader(root, ClaudeTranscriptSource(this.context, root))
    }

    override fun drivers(): Map<String, SessionDriver> {
        val dir = this.sessionsDir()
        if (!Files.isDirectory(dir)) return emptyMap<String, SessionDriver>()

        // Sorting fixes the visit order. isNewerSession returns false on a full tie, so the
        // earliest file name wins it.
        val files: List<Path> = Files.list(dir).use { stream ->
            stream.filter { f -> f.name.endsWith(".json") }.sorted().toList()
        }
        val out: MutableMap<String, SessionDriver> = LinkedHashMap<String, SessionDriver>()
        for (file in files) {
            val session = ClaudeSessionFile.readFile(file)
            if (session == null) continue
            if (!isAlive(session.pid)) continue

            val candidate = SessionDriver(
                pid = session.pid,
                where = ClaudeTranscriptReader.entrypointKind(session.entrypoint ?: "cli"),
                busy = session.status == "busy",
                status = session.status,
                kind = session.kind,
                entrypoint = session.entrypoint,
                started = startTime(session.pid)
            )

            val existing = out.get(session.sessionId)
            // An existing entry is replaced only when the candidate is strictly newer.
            if (existing != null && !isNewerSession(candidate, existing)) continue

            out.put(session.sessionId, candidate)
        }
        return out
    }

    override fun setup(): ReplayAgentSetupResponse {
        val executableFound = FileSearch.findExecutable("claude", this.pathVariable) != null

        // The listing is not sorted, so the version comes from whichever readable file with a
        // non-blank version the directory yields first. Any failure leaves it null.
        var version: String? = null
        try {
            val sessions: List<Path> = Files.list(this.sessionsDir()).use { stream ->
                stream.toList()
            }
            for (s in sessions) {
                try {
                    val text = Files.readString(s)
                    val node = Json.mapper.readTree(text)
                    val v = node.path("version").asString("")
                    if (v.isNotBlank()) {
                        version = v
                        break
                    }
                } catch (e: Throwable) {
                    // unreadable session file: try the next one
                }
            }
        } catch (e: Throwable) {
            // no readable sessions directory: version stays unknown
        }

        val transcriptPath = this.projectsDir().toString()
        val transcriptReadable =
            Files.isDirectory(this.projectsDir()) && Files.isReadable(this.projectsDir())

        // The prefix must be followed by a dot: "2.1.14" is accepted and "2.10.0" is not.
        val versionAccepted = version != null && VERSION_PATTERN.containsMatchIn(version)

        return ReplayAgentSetupResponse(
            this.id, this.name, executableFound, version,
            transcriptPath, transcriptReadable, versionAccepted
        )
    }

    companion object {
        // Encodes a path into the Claude Code project-directory key.
        fun encodeProjectDir(path: Path): String {
            // Every character outside A-Z, a-z and 0-9 becomes '-', so /home/u/my.app gives
            // -home-u-my-app. my-app and my.app share the same key.
            return path.toString().replace(Regex("[^A-Za-z0-9]"), "-")
        }

        // Version prefix checked against the installed Claude Code version.
        private val VERSION_PATTERN: Regex = Regex("^2\\.1\\.")

        /**
         * Compares by rank, then start time with null lowest, then pid with null as 0. If the
         * start times differ, the later one decides. Only equal start times, or both null, fall
         * through to pid.
         */
        private fun isNewerSession(a: SessionDriver, b: SessionDriver): Boolean {
            val rank = activityRank(a) - activityRank(b)
            if (rank != 0) return rank > 0
            var at: Long = a.started ?: Long.MIN_VALUE
            val bt: Long = b.started ?: Long.MIN_VALUE
            if (at > bt) return true
            if (a.started != b.started) return false
            at = a.pid ?: 0L
            return at > (b.pid ?: 0L)
        }

        private fun activityRank(d: SessionDriver): Int {
            // interactive adds 4, busy adds 2 and cli adds 1. An interactive, busy cli session
            // scores 7, and an idle one with no kind or entrypoint scores 0. The null-safe equals
            // gives false for a null kind.
            return (if (d.kind.equals("interactive")) 4 else 0) +
                    (if (d.busy) 2 else 0) +
                    (if (d.entrypoint.equals("cli")) 1 else 0)
        }

        private fun isPidAlive(pid: Long): Boolean {
            // ProcessHandle.of is empty when no such process exists, which gives false.
            return java.lang.ProcessHandle.of(pid)
                .map { handle -> handle.isAlive }
                .orElse(false)
        }

        private fun pidStartTime(pid: Long): Long? {
            // The start instant may be unavailable from the OS, which yields null.
            return java.lang.ProcessHandle.of(pid)
                .flatMap { handle -> handle.info().startInstant() }
                .map { instant -> instant.toEpochMilli() }
                .orElse(null)
        }
    }
}
