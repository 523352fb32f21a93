/*
 * Turns Codex CLI rollout log lines, given one at a time and in order, into ReplayRead records
 * such as meta changes, turns, steps, file edits and token usage. The read method parses each JSON
 * line and dispatches on its top-level type. Event messages go to onEvent, and completed items go
 * on to onItem, which builds AgentItemResponse steps and uses commandOf for shell commands. State
 * carries over between calls: the last timestamp, the current turn, the turns already started, the
 * session origin and the last emitted meta. For that reason one reader must see one rollout's
 * lines in file order.
 */
package com.altatix.agentreplay.reader

import com.altatix.client.Json
import com.altatix.client.response.AgentChangeResponse
import com.altatix.client.response.AgentItemResponse
import com.altatix.jackson.mapElements
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import java.time.Instant

/** Maps one Codex CLI rollout line to reads. */
class CodexRolloutReader(root: Path?) : TranscriptReader {
    /**
     * Built from the possibly null root; FileChange handling uses its relative() and inside() to
     * turn each raw path into a display path and an in-scope flag.
     */
    private val tools = ToolSteps(root)
    /**
     * Current turn id, already prefixed with "cli-". It is set by task_started or by the first
     * user message of a turn, and item_completed events without their own turn_id fall back to it.
     */
    private var turnId: String? = null
    /**
     * Turn ids that have already emitted a Turn read; add() returns false for a repeat, so each
     * turn is opened at most once.
     */
    private val started = HashSet<String>()
    /**
     * Origin label copied into Turn reads and meta; it stays "terminal" until a session_meta row
     * names an originator containing APP_ORIGINATOR.
     */
    private var where = "terminal"
    /**
     * Epoch milliseconds of the latest positive timestamp seen; it stays 0 until a row carries a
     * parseable timestamp.
     */
    private var lastAt = 0L
    /**
     * Last meta emitted; meta() compares against it so unchanged metadata is not sent again.
     */
    private var meta = ReplayRead.Meta()

    /**
     * Blank lines, malformed JSON and non-object rows all yield an empty list rather than an
     * exception; unknown row types also yield nothing.
     */
    override fun read(line: String): List<ReplayRead> {
        if (line.isBlank()) return emptyList()
        val row = runCatching { Json.mapper.readTree(line) }.getOrNull() ?: return emptyList()

        if (!row.isObject) return emptyList()
        // The timestamp is parsed as an ISO-8601 instant; a blank or unparseable value gives null.
        val stampedAt = row.path("timestamp").asString("").ifBlank { null }
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        // Rows without a usable stamp reuse the previous row's time, and only a positive time
        // replaces lastAt.
        val at = stampedAt ?: lastAt
        if (at > 0L) lastAt = at

        val payload = row.path("payload")

        val out = mutableListOf<ReplayRead>()
        when (row.path("type").asString("")) {
            "turn_context" -> {
                val model = payload.path("model").asString("").ifBlank { null }
                // A model is emitted only when it is non-blank and differs from the one already in
                // meta.
                if (model != null && model != meta.model) meta(out, meta.copy(model = model))
            }

            "session_meta" -> {
                val originator = payload.path("originator").asString("")
                where = if (originator.contains(APP_ORIGINATOR)) "app" else "terminal"
                // Each field keeps its previous value when the payload's value is blank, and at is
                // fixed by the first session_meta only.
                meta(
                    out,
                    meta.copy(
                        sessionId = payload.path("id").asString("").ifBlank { null } ?: meta.sessionId,
                        cwd = payload.path("cwd").asString("").ifBlank { null } ?: meta.cwd,
                        branch = payload.path("git").path("branch").asString("").ifBlank { null } ?: meta.branch,
                        version = payload.path("cli_version").asString("").ifBlank { null } ?: meta.version,
                        at = meta.at ?: at,
                        where = where,
                    ),
                )
            }

            "event_msg" -> onEvent(payload, at, out)
        }
        return out
    }

    /** Emits the meta only when it changed. */
    private fun meta(out: MutableList<ReplayRead>, next: ReplayRead.Meta) {
        if (next == meta) return
        meta = next
        out.add(next)
    }

    private fun onEvent(payload: JsonNode, at: Long, out: MutableList<ReplayRead>) {
        when (payload.path("type").asString("")) {
            "task_started" -> {
                // Events without a turn_id are ignored.
                val id = payload.path("turn_id").asString("").ifBlank { null } ?: return
                turnId = "cli-$id"
            }

            "token_count" -> {
                // Reads the running totals, marked absolute, not per-call counts; a missing count
                // becomes 0, and nothing is emitted if the totals object is absent.
                val total = payload.path("info").path("total_token_usage")
                if (total.isObject) {
                    out.add(
                        ReplayRead.Usage(
                            input = total.path("input_tokens").asLong(0L),
                            output = total.path("output_tokens").asLong(0L),
                            absolute = true,
                        )
                    )
                }
            }

            "task_complete" -> {
                val id = payload.path("turn_id").asString("").ifBlank { null } ?: return
                // The end id comes from the event's own turn_id, not from the current turnId
                // field.
                out.add(ReplayRead.TurnEnd(id = "cli-$id", at = at))
            }

            "item_completed" -> {
                val id = payload.path("turn_id").asString("").ifBlank { null }
                // The event's turn_id wins over the current turn; with neither available, the item
                // is dropped.
                val turn = if (id != null) "cli-$id" else turnId ?: return
                onItem(payload.path("item"), turn, at, out)
            }

            "thread_name_updated" -> {
                val name = payload.path("thread_name").asString("").ifBlank { null } ?: return
                meta(out, meta.copy(title = name))
            }
        }
    }

    private fun onItem(item: JsonNode, turn: String, at: Long, out: MutableList<ReplayRead>) {
        // Items without an id get one from the time, e.g. at 1500 gives "i1500".
        val id = item.path("id").asString("").ifBlank { "i$at" }
        when (item.path("type").asString("")) {
            "UserMessage" -> {
                // Text blocks and image placeholders are joined by newlines and trimmed; other
                // block types are skipped.
                val text = (item.path("content")).mapNotNull { block ->
                    when (block.path("type").asString("")) {
                        "text" -> block.path("text").asString("")
                        "image", "localImage" -> "[picture]"
                        else -> null
                    }
                }.joinToString("\n").trim()
                // An empty message produces neither a Turn nor a Step.
                if (text.isEmpty()) return

                // The first user message of a turn opens it with that text as prompt and makes it
                // current; later ones in the same turn add only a Step.
                if (started.add(turn)) {
                    turnId = turn
                    out.add(ReplayRead.Turn(id = turn, prompt = text, where = where, at = at))
                }
                out.add(
                    ReplayRead.Step(
                        AgentItemResponse(
                            id = "u-$id", turnId = turn, kind = "user", summary = text,
                            startedAt = at, endedAt = at,
                        )
                    )
                )
            }

            "AgentMessage" -> {
                // Only text blocks count, matched case-insensitively; the result is not trimmed,
                // and a blank message is skipped.
                val text = (item.path("content")).mapNotNull { block ->
                    if (block.path("type").asString("").equals("text", true)) block.path("text").asString("") else null
                }.joinToString("\n")
                if (text.isNotBlank()) {
                    out.add(
                        ReplayRead.Step(
                            AgentItemResponse(
                                id = id, turnId = turn, kind = "message", summary = text,
                                commentary = item.path("phase").asString("") == "commentary",
                                startedAt = at, endedAt = at,
                            )
                        )
                    )
                }
            }

            "FileChange" -> {
                val changes = mutableListOf<AgentChangeResponse>()
                // The changes object is keyed by the raw file path, one entry per file.
                item.path("changes").properties().forEach { (rawPath, change) ->
                    val path = tools.relative(rawPath)
                    val inScope = tools.inside(rawPath)
                    when (change.path("type").asString("")) {
                        "add" -> {
                            val content = change.path("content").asString("")
                            changes.add(Diffs.change(path, null, content, inScope))
                            // An added file has no before text; its content is the after text.
                            out.add(ReplayRead.Edit(Path.of(rawPath), id, at, null, true, content))
                        }

                        "delete" -> {
                            val removed = change.path("content").asString("")
                            changes.add(Diffs.change(path, removed, null, inScope))
                            // A deleted file keeps its removed content as the before text and sets
                            // the deleted flag.
                            out.add(ReplayRead.Edit(Path.of(rawPath), id, at, removed, true, deleted = true))
                        }

                        else -> {
                            val diff = change.path("unified_diff").asString("")
                            // Any other change type counts as an update: hunks keep lines from the
                            // first "@@" header on, dropping the file headers and empty lines. For
                            // "--- a\n+++ b\n@@ -1 +1 @@\n-x\n+y" that gives the header, "-x" and
                            // "+y".
                            val hunks = diff.lines().dropWhile { !it.startsWith("@@") }.filter { it.isNotEmpty() }
                            // Headers are left out so that only body lines reach Diffs.counts.
                            val (addLines, delLines) = Diffs.counts(hunks.filterNot { it.startsWith("@@") })
                            changes.add(
                                AgentChangeResponse(
                                    path = path, kind = "update", additions = addLines, deletions = delLines,
                                    hunks = hunks, inside = inScope,
                                )
                            )
                            out.add(
                                ReplayRead.Edit(path = Path.of(rawPath), stepId = id, at = at, diff = diff)
                            )
                        }
                    }
                }
                // Exactly one change gives "Edit <path>" and sets path; zero or several give e.g.
                // "Edit 3 files" with a null path.
                val only = changes.singleOrNull()
                val fallback = "Edit ${changes.size} files"
                out.add(
                    ReplayRead.Step(
                        AgentItemResponse(
                            id = id, turnId = turn, kind = "tool", toolType = "fileChange", category = "edit",
                            summary = if (only != null) "Edit ${only.path}" else fallback, path = only?.path,
                            changes = changes, startedAt = at, endedAt = at,
                        )
                    )
                )
            }

            "CommandExecution" -> {
                val dur = item.path("duration")
                // Duration is secs plus nanos in milliseconds, e.g. secs 2 and nanos 350000000
                // give 2350.
                val elapsedMs = dur.path("secs").asLong(0L) * 1000 + dur.path("nanos").asLong(0L) / 1_000_000
                val command = commandOf(item.path("command"))
                val codeNode = item.path("exit_code")
                // A non-numeric or missing exit code stays null and is not read as 0.
                val code: Int? = if (codeNode.isNumber) codeNode.asInt() else null
                val rawStatus = item.path("status").asString("completed")
                // Checked in order: declined becomes denied, failed stays failed, a non-zero exit
                // code fails, and anything else is done, including a missing status, which
                // defaults to "completed".
                val status = when {
                    rawStatus == "declined" -> "denied"
                    rawStatus == "failed" -> "failed"
                    code != null && code != 0 -> "failed"
                    else -> "done"
                }
                out.add(
                    ReplayRead.Step(
                        AgentItemResponse(
                            id = id, turnId = turn, kind = "tool", toolType = "commandExecution", category = "command",
                            summary = command, command = command,
                            output = item.path("aggregated_output").asString(""),
                            exitCode = code, durationMs = elapsedMs, status = status,
                            startedAt = at - elapsedMs, endedAt = at,
                        )
                    )
                )
            }

            "Reasoning" -> {
                val summary = mapElements(item.path("summary_text")) { it.asString("") }
                // Each raw element contributes its text field, or its own string value when it has
                // no text field.
                val raw = mapElements(item.path("raw_content")) { it.path("text").asString(it.asString("")) }
                // Summary parts come before raw parts, blank ones are dropped, and a blank line
                // separates the rest.
                val text = (summary + raw).filter { it.isNotBlank() }.joinToString("\n\n")
                if (text.isNotBlank()) {
                    out.add(
                        ReplayRead.Step(
                            AgentItemResponse(
                                id = id, turnId = turn, kind = "thinking", summary = text,
                                startedAt = at, endedAt = at,
                            )
                        )
                    )
                }
            }

            "ContextCompaction" -> {
                out.add(
                    ReplayRead.Step(
                        AgentItemResponse(
                            id = id, turnId = turn, kind = "notice", summary = "The conversation was compacted.",
                            startedAt = at, endedAt = at,
                        )
                    )
                )
            }

            "Extension" -> {
                val kind = item.path("kind").asString("")
                val query = item.path("query").asString("").ifBlank { null }
                // Only kinds starting with "web" produce a step; other extensions are ignored.
                if (kind.startsWith("web")) {
                    // Without a query the title is just "Web".
                    val title = query?.let { "Search the web for $it" } ?: "Web"
                    out.add(
                        ReplayRead.Step(
                            AgentItemResponse(
                                id = id, turnId = turn, kind = "tool", toolType = kind, category = "web",
                                summary = title, startedAt = at, endedAt = at,
                            )
                        )
                    )
                }
            }
        }
    }

    /** A `<shell> -lc <script>` or `-c` argv yields the script; other arrays are joined with spaces. */
    private fun commandOf(node: JsonNode): String {
        // A plain string command is returned unchanged.
        if (node.isString) return node.asString()
        val parts = mapElements(node) { it.asString("") }
        // For example, ["bash","-lc","ls -a"] gives "ls -a", while ["git","status"] gives "git
        // status".
        if (parts.size == 3 && setOf("-lc", "-c").contains(parts[1])) return parts[2]
        return parts.joinToString(" ")
    }

    companion object {
        /** Sessions whose originator contains this come from the app; all others from the terminal. */
        const val APP_ORIGINATOR = "wtfcode"
    }
}
