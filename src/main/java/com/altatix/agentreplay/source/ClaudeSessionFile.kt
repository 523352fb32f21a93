package com.altatix.agentreplay.source

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/**
 * One Claude session, as its JSON session file describes it.
 */
data class ClaudeSessionFile(
    val pid: Long,
    val sessionId: String,
    val cwd: String?,
    val status: String?,
    val kind: String?,
    val entrypoint: String?,
    val startedAt: Long?,
) {
    companion object {
        /** Null when the file can't be read or parsed, or lacks a positive pid or a session id. */
        fun readFile(path: Path): ClaudeSessionFile? {
            // Any read or parse failure yields null instead of throwing.
            val root = runCatching { Json.mapper.readTree(Files.readString(path)) }.getOrNull() ?: return null

            // A missing or non-numeric pid reads as 0 and is rejected below.
            val pid = root.path("pid").asLong(0)
            if (pid <= 0) return null

            // A blank or absent session id also rejects the file; a startedAt of zero or less
            // becomes null.
            return ClaudeSessionFile(
                pid = pid,
                sessionId = root.textOrNull("sessionId") ?: return null,
                cwd = root.textOrNull("cwd"),
                status = root.textOrNull("status"),
                kind = root.textOrNull("kind"),
                entrypoint = root.textOrNull("entrypoint"),
                startedAt = root.path("startedAt").asLong(0).takeIf { it > 0 },
            )
        }

        private fun JsonNode.textOrNull(field: String): String? =
            path(field).asString("").takeIf { it.isNotBlank() }
    }
}
