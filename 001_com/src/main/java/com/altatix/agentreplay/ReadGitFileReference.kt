package com.altatix.agentreplay

import java.nio.file.Path

/**
 * Adapts the factory's readGitFile into a function value; a null result passes through.
 */
internal class ReadGitFileReference(
    private val receiver: DefaultAgentReplay.Factory,
) : (Path, String) -> String? {
    override fun invoke(repoRoot: Path, relativePath: String): String? = receiver.readGitFile(repoRoot, relativePath)
}
