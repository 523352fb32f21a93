package app.replay

import com.altatix.agentreplay.reader.CodexRolloutReader
import com.altatix.agentreplay.reader.TranscriptReader
import com.altatix.agentreplay.source.AgentLogSource
import com.altatix.agentreplay.source.SessionDriver
import com.altatix.client.Json
import com.altatix.client.response.ReplayAgentSetupResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/** [AgentLogSource] for OpenAI Codex: rollout JSONL files under `$CODEX_HOME/sessions/`. */
class CodexAgent(
    private val context: AgentContext,
    /** Codex data root (the agent's root dir). Rollouts live under its `sessions/` subdirectory. */
    private val codexHome: Path = FileSearch.resolveDataDir("CODEX_HOME", ".codex"),
    private val isRunning: () -> Boolean = Companion::isCodexRunning,
    private val currentTimeMillis: () -> Long = System::currentTimeMillis,
    private val pathEnv: String? = System.getenv("PATH")
) : AgentLogSource {

    override val id: String = "codex"
    override val name: String = "Codex"

    override val agentTab: String = "codex"

    private fun sessionsDir(): Path = codexHome.resolve("sessions")

    override fun folders(): List<Path> = listOf(sessionsDir())

    override fun sessionOf(file: Path, watchedFolder: Path): String? {
        val m = rolloutRegex.matchEntire(file.name) ?: return null
        val sessionId = m.groupValues[1]
        // The rollout must sit under this agent's sessions tree. Compare both the literal path and the
        // resolved real paths, so a symlinked sessions tree still matches.
        val tree = sessionsDir().toAbsolutePath().normalize()
        val given = file.toAbsolutePath().normalize()
        if (given.startsWith(tree)) return sessionId
        // A sessions tree that cannot be resolved, for example because it does not exist yet,
        // rejects every file that failed the literal prefix check.
        val realTree = runCatching { tree.toRealPath() }.getOrNull() ?: return null
        val realFile = runCatching { given.toRealPath() }.getOrNull()
        // The file may be given through the real path of a symlinked tree, or may itself resolve
        // into it. If the file cannot be resolved, only the given path is compared.
        return if (given.startsWith(realTree) || realFile?.startsWith(realTree) == true) sessionId else null
    }

    override fun belongs(file: Path, watchedFolder: Path): Boolean? {
        // session_meta is line 1 of a rollout; its payload.cwd is the directory the session ran in.
        // An empty file is indeterminate; a first line that is not session_meta disproves membership.
        val meta = FileSearch.readJsonLines(file, 1).firstOrNull() ?: return null
        if (meta.path("type").asString("") != "session_meta") return false
        val cwd = meta.path("payload").path("cwd").asString("").ifBlank { null }
        return FileSearch.isUnderDirectory(cwd, watchedFolder)
    }

    override fun logs(watchedFolder: Path, sinceMillis: Long): List<Path> =
        FileSearch.findFilesModifiedSince(sessionsDir(), sinceMillis, 4, rolloutRegex::matches)
            .filter { belongs(it, watchedFolder) == true }

    override fun reader(root: Path): TranscriptReader {
        return CodexRolloutReader(root)
    }

    override fun drivers(): Map<String, SessionDriver> {
        if (!isRunning()) return emptyMap()
        // Scan rollouts touched in the last 10 minutes; a session counts as actively written when its
        // file changed within the last 15 s. Each rollout's `originator` tells "app" from "terminal".
        val nowMs = currentTimeMillis()
        val out = LinkedHashMap<String, SessionDriver>()
        // The window is 600 000 ms, or 10 minutes, and the search descends at most 4 levels below
        // sessions/.
        FileSearch.findFilesModifiedSince(sessionsDir(), nowMs - 600_000L, 4, rolloutRegex::matches).forEach { file ->
            val id = rolloutRegex.matchEntire(file.name)!!.groupValues[1]
            // Only the first file found per session id is recorded.
            out.getOrPut(id) {
                // An unreadable timestamp becomes 0, which makes nowMs - 0 far above 15 s, so the
                // session is reported as not recently modified.
                val lastWrite = runCatching { Files.getLastModifiedTime(file).toMillis() }.getOrDefault(0L)
                val modifiedRecently = nowMs - lastWrite < 15_000L
                SessionDriver(null, originOf(file), modifiedRecently)
            }
        }
        return out
    }

    /** "app" if this rollout's `session_meta.payload.originator` names the desktop app, else "terminal";
     * null when the first line can't be read or isn't `session_meta`. */
    private fun originOf(file: Path): String? {
        val meta = runCatching { FileSearch.readJsonLines(file, 1).firstOrNull() }
            .getOrNull() ?: return null
        if (meta.path("type").asString("") != "session_meta") return null
        return if (meta.path("payload").path("originator").asString("")
                .contains(CodexRolloutReader.APP_ORIGINATOR)
        ) "app" else "terminal"
    }

    override fun title(sessionId: String): String? {
        val index = codexHome.resolve("session_index.jsonl")
        if (!Files.isRegularFile(index)) return null
        return runCatching {
            // When several index lines name the session, the last one with a non-blank thread_name
            // wins. Any read or parse failure yields null.
            Files.newBufferedReader(index).useLines { lines ->
                lines
                    .filter { it.contains(sessionId) }
                    .mapNotNull { threadNameOf(sessionId, it) }
                    .lastOrNull()
            }
        }.getOrNull()
    }

    /** The non-blank `thread_name` of a session index line whose `id` is [sessionId], else null. */
    private fun threadNameOf(sessionId: String, line: String): String? {
        val entry = runCatching { Json.mapper.readTree(line) }.getOrNull() ?: return null
        // The contains() prefilter also passes lines where the id appears in another field, so the
        // exact id is checked here.
        if (entry.path("id").asString("") != sessionId) return null
        return entry.path("thread_name").asString("").ifBlank { null }
    }

    /** One agent's readiness to import + replay, gathered on the host running the app. */
    override fun setup(): ReplayAgentSetupResponse {
        val installed = FileSearch.findExecutable("codex", pathEnv) != null
        val version = firstRolloutVersion(sessionsDir())
        // With no rollout found, version is null and support is reported as false.
        return ReplayAgentSetupResponse(
            id,
            name,
            installed,
            version,
            sessionsDir().toString(),
            Files.isDirectory(sessionsDir()) && Files.isReadable(sessionsDir()),
            // Versions other than 0.17x are reported as unsupported.
            version?.let { SUPPORTED_MINOR_VERSION.containsMatchIn(it) } ?: false
        )
    }

    /** The version string (`cli_version`) of the first rollout found under the root, shown as-is. */
    private fun firstRolloutVersion(root: Path): String? =
        FileSearch.findFilesModifiedSince(root, 0L, 4) { name -> rolloutRegex.matches(name) }
            .firstOrNull()
            ?.let { newest ->
                FileSearch.readJsonLines(newest, 1).firstOrNull()
                    ?.path("payload")?.path("cli_version")
                    ?.asString("")
                    ?.ifBlank { null }
            }

    companion object {
        /**
         * Group 1 is the trailing lowercase-hex UUID. The greedy `.*` can absorb earlier text
         * because the UUID is anchored to ".jsonl" at the end.
         */
        private val rolloutRegex =
            Regex("^rollout-.*-([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})\\.jsonl$")

        /**
         * Matches a minor version of 170 to 179 followed by a dot: "0.171.2" passes, but "0.17.3"
         * and "0.18.0" do not.
         */
        private val SUPPORTED_MINOR_VERSION = Regex("^0\\.17\\d\\.")

        /** True while a process whose executable is `codex`/`codex.exe`, or whose arguments mention
         * `@openai/codex`, is alive. */
        fun isCodexRunning(): Boolean {
            return ProcessHandle.allProcesses().anyMatch { handle ->
                val info = handle.info()
                val command = info.command().orElse("")
                val exe = command.substringAfterLast('/').substringAfterLast('\\')
                // Both '/' and '\\' are stripped, so Unix and Windows command paths reduce to the
                // bare executable name. An absent command becomes "" and matches neither name.
                exe == "codex" || exe.equals("codex.exe", ignoreCase = true) ||
                    info.arguments().map { it.any { arg -> arg.contains("@openai/codex") } }.orElse(false)
            }
        }
    }
}
