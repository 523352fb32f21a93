package com.altatix.agentreplay

import java.nio.file.Path

/**
 * Adapts the companion's readAtHead into a function value; a null result passes through.
 */
internal class ReadGitFileReference(
    private val receiver: DefaultAgentReplay.Companion,
) : (Path, String) -> String? {
    override fun invoke(repoRoot: Path, relativePath: String): String? = receiver.readAtHead(repoRoot, relativePath)
}
