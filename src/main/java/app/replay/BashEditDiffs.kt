package app.replay

import com.altatix.agentreplay.reconstruct.Hunk
import com.altatix.agentreplay.reconstruct.ReportedChange
import com.altatix.jackson.mapElements
import tools.jackson.databind.JsonNode
import java.nio.file.Path

/** The file changes a Bash call's result reports, each in the shape of an Edit result. */
object BashEditDiffs {
    /**
     * One [ReportedChange] per entry with a `filePath`; `type` "create" or "delete" marks the
     * file as created or deleted, and `structuredPatch` holds its hunks (null when absent).
     */
    fun parse(node: JsonNode): List<ReportedChange> =
        (if (node.isArray) node.toList() else listOf(node)).mapNotNull { entry ->
            val path = entry.path("filePath").asString("").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val patch = entry.path("structuredPatch")
            ReportedChange(
                path = runCatching { Path.of(path) }.getOrNull() ?: return@mapNotNull null,
                created = entry.path("type").asString("") == "create",
                deleted = entry.path("type").asString("") == "delete",
                hunks = if (!patch.isArray) null else patch.mapElements { hunk ->
                    Hunk(
                        hunk.path("oldStart").asInt(0),
                        hunk.path("oldLines").asInt(0),
                        hunk.path("newStart").asInt(0),
                        hunk.path("newLines").asInt(0),
                        hunk.path("lines").mapElements { it.asString("") },
                    )
                },
            )
        }
}
