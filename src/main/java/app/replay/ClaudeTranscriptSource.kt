package app.replay

import java.nio.file.Path

/** Reads the commits a Claude Code session names from the git repository holding its folder. */
class ClaudeTranscriptSource(
    private val context: AgentContext,
    private val root: Path,
) : LineSource {
    // A folder without a repository, a commit it lacks or a file outside its work tree gives null.
    override fun text(commit: String, file: Path): String? = runCatching {
        context.repository(root)?.use { repo ->
            val relative = repo.workTree.relativize(file.toAbsolutePath().normalize())
            if (relative.startsWith("..")) null else repo.text(commit, relative.joinToString("/"))
        }
    }.getOrNull()
}
