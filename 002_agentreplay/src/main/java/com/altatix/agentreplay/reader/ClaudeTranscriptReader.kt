package com.altatix.agentreplay.reader

import com.altatix.client.Json
import com.altatix.client.response.AgentChangeResponse
import com.altatix.client.response.AgentItemResponse
import com.altatix.jackson.mapElements
import java.nio.file.Path
import java.time.Instant
import tools.jackson.databind.JsonNode

/**
 * Reads a Claude Code transcript one line at a time and turns each record into replay
 * events. A tool call's step is completed once the line carrying its result arrives.
 */
class ClaudeTranscriptReader(root: Path?) : TranscriptReader {

    private val tools = ToolSteps(root)
    /**
     * Tool calls waiting for their result, keyed by tool_use id; they stay here across lines until
     * the result line removes them.
     */
    private val open = HashMap<String, Open>()
    private var turnId: String? = null
    private var promptId: String? = null
    private var lastAt = 0L
    private var meta = ReplayRead.Meta()
    private var titled = false
    /**
     * Per message id, the highest input (including cache tokens) and output counts reported so
     * far.
     */
    private val usage = HashMap<String, Pair<Long, Long>>()

    override fun read(line: String): List<ReplayRead> {
        if (line.isBlank()) return emptyList()
        // A line that is not valid JSON is dropped instead of failing the whole read.
        val node = runCatching { Json.mapper.readTree(line) }.getOrNull() ?: return emptyList()
        if (!node.isObject) return emptyList()
        val out = mutableListOf<ReplayRead>()
        val at = node.path("timestamp").asString("")
            .takeIf { it.isNotBlank() }
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: lastAt
        // A missing or unparsable timestamp reuses the last good time, so `lastAt` never goes back
        // to 0 once set.
        if (at > 0) lastAt = at
        // Metadata is noted before the sidechain check, so sidechain records still fill in
        // session, cwd, branch and version.
        noteMeta(node, at, out)
        // Sidechain records are skipped.
        if (node.path("isSidechain").asBoolean(false)) return out
        when (node.path("type").asString("")) {
            "summary" -> if (!titled) node.path("summary").asString("").takeIf { it.isNotBlank() }
                ?.let { meta(out, meta.copy(title = it)) }
            "ai-title" -> node.path("aiTitle").asString("").takeIf { it.isNotBlank() }
                ?.let {
                    // Once an AI title is seen, later "summary" records no longer replace the
                    // title.
                    titled = true
                    meta(out, meta.copy(title = it))
                }
            "system" -> onSystem(node, at, out)
            "user" -> onUser(node, at, out)
            "assistant" -> onAssistant(node, at, out)
        }
        return out
    }

    private fun noteMeta(node: JsonNode, at: Long, out: MutableList<ReplayRead>) {
        fun field(name: String) = node.path(name).asString("").takeIf { it.isNotBlank() }
        // `at` is fixed by the first record with a positive time and is never moved later.
        val known = meta.copy(
            sessionId = field("sessionId") ?: meta.sessionId,
            cwd = field("cwd") ?: meta.cwd,
            branch = field("gitBranch") ?: meta.branch,
            version = field("version") ?: meta.version,
            at = meta.at ?: at.takeIf { it > 0 },
        )
        // A Meta event is emitted only when some field actually changed.
        if (known != meta) meta(out, known)
    }

    private fun meta(out: MutableList<ReplayRead>, next: ReplayRead.Meta) {
        meta = next
        out.add(next)
    }

    private fun onUser(node: JsonNode, at: Long, out: MutableList<ReplayRead>) {
        val message = node.path("message")
        val content = message.path("content")
        // Tool results are handled before the `isMeta` check, so a result always completes its
        // step.
        if (content.isArray && content.any { it.path("type").asString("") == "tool_result" }) {
            onResults(node, content, at, out)
            return
        }
        if (node.path("isMeta").asBoolean(false)) return
        val text = when {
            content.isArray -> content.mapNotNull { block ->
                when (block.path("type").asString("")) {
                    "text" -> block.path("text").asString("")
                    "image" -> "[picture]"
                    else -> null
                }
            }.joinToString("\n")
            else -> content.asString("")
        }.takeIf { it.isNotBlank() } ?: return
        // The order matters here: local command output wins, then non-human origin, then tag-led
        // text.
        val localOutput = COMMANDS.find(text)?.groupValues?.get(1)
        // A slash command arrives as tags; the prompt shows it as "/name args".
        val command = COMMAND_NAME.find(text)?.groupValues?.get(1)
        val origin = node.path("origin").path("kind").asString("")
        if (localOutput != null) {
            // Output of a local command is shown as a notice, not as a prompt.
            notice(node, at, localOutput.trim(), out)
            return
        }
        if (origin.isNotEmpty() && origin != "human") {
            // Text from a non-human origin is shown as a notice, not as a new prompt.
            notice(node, at, text.trim(), out)
            return
        }
        // Slash-command text also opens with a tag, so it is kept as a prompt only because
        // `command` is set.
        if (command == null && NOTICE.containsMatchIn(text.trimStart())) {
            notice(node, at, text.trim(), out)
            return
        }
        val prompt = command?.let {
            val args = COMMAND_ARGS.find(text)?.groupValues?.get(1)?.trim().orEmpty()
            (if (it.startsWith("/")) it else "/$it") + if (args.isNotEmpty()) " $args" else ""
        } ?: text.trim()
        // Without a uuid the id falls back to the time, e.g. "p1700000000000".
        val sequence = node.path("uuid").asString("").ifBlank { "p$at" }
        val group = node.path("promptId").asString("").takeIf { it.isNotBlank() }
        val sub = turnId
        // Continuation needs both a current turn and a non-blank `promptId` equal to the one that
        // opened it.
        if (sub != null && group != null && group == promptId) {
            // Another record of the same prompt adds a step to the current turn.
            out.add(
                ReplayRead.Step(
                    AgentItemResponse(
                        id = "u-$sequence",
                        turnId = sub,
                        kind = "user",
                        summary = prompt,
                        startedAt = at,
                        endedAt = at,
                    ),
                ),
            )
            return
        }
        // The previous turn ends at the time of the prompt that replaces it.
        if (sub != null) out.add(ReplayRead.TurnEnd(sub, at))
        // The turn id is built from `promptId` when present, otherwise from the record uuid.
        val next = "cli-${group ?: sequence}"
        turnId = next
        promptId = group
        val where = where(node.path("entrypoint").asString(""))
        // The Meta change is added before the Turn so readers see the new `where` first.
        if (meta.where != where) meta(out, meta.copy(where = where))
        out.add(ReplayRead.Turn(next, prompt, where, at))
        out.add(
            ReplayRead.Step(
                AgentItemResponse(
                    id = "u-$sequence",
                    turnId = next,
                    kind = "user",
                    summary = prompt,
                    startedAt = at,
                    endedAt = at,
                ),
            ),
        )
    }

    private fun notice(node: JsonNode, at: Long, text: String, out: MutableList<ReplayRead>) {
        // Notices that arrive before any prompt have no turn to attach to and are dropped.
        val sub = turnId ?: return
        if (text.isBlank()) return
        val sequence = node.path("uuid").asString("").ifBlank { at.toString() }
        out.add(
            ReplayRead.Step(
                AgentItemResponse(
                    id = "n-$sequence",
                    turnId = sub,
                    kind = "notice",
                    summary = text,
                    startedAt = at,
                    endedAt = at,
                ),
            ),
        )
    }

    private fun onAssistant(node: JsonNode, at: Long, out: MutableList<ReplayRead>) {
        // Assistant records before the first prompt are dropped, and their usage is not counted
        // either.
        val sub = turnId ?: return
        val message = node.path("message")
        message.path("model").asString("").takeIf { it.isNotBlank() }
            ?.let { model ->
                val known = model.takeIf { it != meta.model && !it.startsWith("<") }
                if (known != null) meta(out, meta.copy(model = known))
            }
        // Usage is keyed by the API message id, falling back to the record uuid.
        val message_ = message.path("id").asString("").ifBlank { node.path("uuid").asString("") }
        countUsage(message_, message.path("usage"), out)
        // The block index keeps ids of several blocks from one record distinct, e.g. "abc-t0" and
        // "abc-r1".
        val sequence = node.path("uuid").asString("").ifBlank { message_ }
        message.path("content").forEachIndexed { index, block ->
            when (block.path("type").asString("")) {
                "tool_use" -> {
                    val useId = block.path("id").asString("")
                    if (useId.isBlank()) return@forEachIndexed
                    val name = block.path("name").asString("tool")
                    val input = block.path("input")
                    val item = tools.describe(useId, sub, name, input, at)
                    // A second tool_use with the same id replaces the earlier waiting entry.
                    open[useId] = Open(name, input, item)
                    out.add(ReplayRead.Step(item))
                }
                "text" -> {
                    val text = block.path("text").asString("")
                    if (text.isBlank()) return@forEachIndexed
                    out.add(
                        ReplayRead.Step(
                            AgentItemResponse(
                                id = "$sequence-t$index",
                                turnId = sub,
                                kind = "message",
                                summary = text,
                                startedAt = at,
                                endedAt = at,
                            ),
                        ),
                    )
                }
                "thinking", "redacted_thinking" -> {
                    // Without logged thinking text, the title says so.
                    val shown = block.path("thinking").asString("")
                    out.add(
                        ReplayRead.Step(
                            AgentItemResponse(
                                id = "$sequence-r$index",
                                turnId = sub,
                                kind = "thinking",
                                detail = if (shown.isBlank()) "Thinking (not written to the log)" else null,
                                summary = shown,
                                startedAt = at,
                                endedAt = at,
                            ),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Usage for one message can be written on several lines; only the growth over what was
     * already counted for that message is reported.
     */
    private fun countUsage(message: String, node: JsonNode, out: MutableList<ReplayRead>) {
        if (node.isMissingNode || message.isEmpty()) return
        val cached = node.path("cache_creation_input_tokens").asLong(0) +
            node.path("cache_read_input_tokens").asLong(0)
        // Input counts cache creation and cache reads as well as plain input tokens.
        val input = node.path("input_tokens").asLong(0) + cached
        val output = node.path("output_tokens").asLong(0)
        val (seenInput, seenOutput) = usage[message] ?: (0L to 0L)
        // For example, a first line with 100 in and 5 out reports 100 and 5; a repeat with 100 in
        // and 40 out reports 0 and 35.
        if (input <= seenInput && output <= seenOutput) return
        // The stored pair keeps the maximum, so a smaller later value never lowers what was
        // counted.
        usage[message] = input.coerceAtLeast(seenInput) to output.coerceAtLeast(seenOutput)
        out.add(
            ReplayRead.Usage(
                input = (input - seenInput).coerceAtLeast(0),
                output = (output - seenOutput).coerceAtLeast(0),
                absolute = false,
            ),
        )
    }

    /** Completes open tool calls with their results; `toolUseResult` holds the structured details. */
    private fun onResults(node: JsonNode, content: JsonNode, at: Long, out: MutableList<ReplayRead>) {
        val extra = node.path("toolUseResult")
        content.forEach { block ->
            if (block.path("type").asString("") != "tool_result") return@forEach
            val useId = block.path("tool_use_id").asString("")
            // Removing the entry means a repeated result for the same id is ignored, as is a
            // result with an unknown id.
            val tool = open.remove(useId) ?: return@forEach
            val errored = block.path("is_error").asBoolean(false)
            val text = resultText(block.path("content"))
            // A refused tool call is reported as denied rather than failed.
            val declined = errored && (
                text.contains("doesn't want to proceed") ||
                    text.contains("was rejected") ||
                    text.contains("denied")
                )
            val item = tool.item.copy(
                durationMs = (at - tool.item.startedAt).coerceAtLeast(0),
                status = if (declined) "denied" else if (errored) "failed" else "done",
                endedAt = at,
            )
            out.add(
                ReplayRead.Step(
                    when (item.category) {
                        // Questions always keep their text; plans and todos only on failure.
                        "question", "plan", "todo" -> item.copy(
                            output = text.takeIf { errored || item.category == "question" },
                        )
                        "edit" -> if (errored) item.copy(output = text) else edited(tool, item, extra, at, out)
                        "command" -> item.copy(output = commandOutput(extra, text), exitCode = if (errored) 1 else null)
                        "read" -> {
                            val lines = extra.path("file").path("numLines").asInt(0)
                            item.copy(
                                detail = if (lines > 0) {
                                    val from = extra.path("file").path("startLine").asInt(1)
                                    // For example, startLine 10 with 5 lines gives "lines 10–14";
                                    // a read from line 1 gives "5 lines".
                                    if (from > 1) "lines $from–${from + lines - 1}" else "$lines lines"
                                } else {
                                    item.detail
                                },
                                // File contents are kept only when the read failed.
                                output = text.takeIf { errored },
                            )
                        }
                        else -> item.copy(output = text)
                    },
                ),
            )
        }
    }

    private fun commandOutput(extra: JsonNode, text: String): String {
        // Stdout comes before stderr; when both are blank or details are absent, the plain result
        // text is used.
        if (!extra.isObject) return text
        val joined = listOf(
            extra.path("stdout").asString(""),
            extra.path("stderr").asString(""),
        ).filter { it.isNotBlank() }.joinToString("\n")
        return joined.ifBlank { text }
    }

    private fun edited(
        tool: Open,
        item: AgentItemResponse,
        extra: JsonNode,
        at: Long,
        out: MutableList<ReplayRead>,
    ): AgentItemResponse {
        // The path comes from the result first, then the call's file_path, then notebook_path;
        // with none, the item is returned unchanged.
        val path = extra.path("filePath").asString("").takeIf { it.isNotBlank() }
            ?: tool.input.path("file_path").asString("").takeIf { it.isNotBlank() }
            ?: tool.input.path("notebook_path").asString("").takeIf { it.isNotBlank() }
            ?: return item
        // `originalFile` may be present without a string value, so the key is tracked
        // separately from the value.
        val hasBefore = extra.isObject && extra.has("originalFile")
        val before = extra.path("originalFile").takeIf { it.isString }?.asString()
        val created = extra.path("type").asString("") == "create"
        // The file's content after the call, rebuilt from the original where possible.
        val after = when (tool.name) {
            "Edit" -> before?.let {
                replace(
                    it,
                    tool.input.path("old_string").asString(""),
                    tool.input.path("new_string").asString(""),
                    tool.input.path("replace_all").asBoolean(false),
                )
            }
            "MultiEdit" -> before?.let { file ->
                var currently: String? = file
                // Edits apply in order; once one fails the result is null and the loop stops, so
                // no partial content is kept.
                for (e in tool.input.path("edits")) {
                    currently = replace(
                        currently ?: break,
                        e.path("old_string").asString(""),
                        e.path("new_string").asString(""),
                        e.path("replace_all").asBoolean(false),
                    )
                }
                currently
            }
            "Write" -> extra.path("content").takeIf(JsonNode::isString)?.asString()
                ?: tool.input.path("content").takeIf(JsonNode::isString)?.asString()
            else -> null
        }
        val display = tools.relative(path)
        val inside = tools.inside(path)
        // Prefer the structured patch when the result carries one.
        val patch = extra.path("structuredPatch")
        val change = when {
            patch.isArray && patch.size() > 0 -> {
                val lines = patch.flatMap { hunk ->
                    listOf(
                        "@@ -${hunk.path("oldStart").asInt(0)},${hunk.path("oldLines").asInt(0)}" +
                            " +${hunk.path("newStart").asInt(0)},${hunk.path("newLines").asInt(0)} @@",
                    ) + hunk.path("lines").mapElements { it.asString("") }
                }
                // Hunk header lines are left out of the added and removed counts.
                val (added, removed) = Diffs.counts(lines.filter { !it.startsWith("@@") })
                AgentChangeResponse(
                    display,
                    if (created) "add" else "update",
                    added,
                    removed,
                    lines,
                    inside = inside,
                )
            }
            // For a created file there is no "before", so the whole content counts as added.
            after != null -> Diffs.change(display, before.takeIf { !created }, after, inside)
            else -> null
        }
        // The Edit event is emitted even when the new content could not be rebuilt.
        out.add(
            ReplayRead.Edit(
                path = Path.of(path),
                stepId = item.id,
                at = at,
                before = before.takeIf { !created },
                beforeKnown = created || hasBefore,
                after = after,
            ),
        )
        return item.copy(
            path = display,
            changes = listOfNotNull(change),
        )
    }

    /**
     * Applies one edit to [before]. Returns null when [old] is not found, or when it is empty
     * and [before] is not.
     */
    private fun replace(before: String, old: String, new: String, all: Boolean): String? {
        // An empty `old` only fills an empty file, e.g. ("", "", "x") gives "x".
        if (old.isEmpty()) return if (before.isEmpty()) new else null
        val first = before.indexOf(old)
        if (first < 0) return null
        // Without `all`, only the first occurrence is replaced.
        if (!all) return before.substring(0, first) + new + before.substring(first + old.length)
        return before.replace(old, new)
    }

    private fun onSystem(node: JsonNode, at: Long, out: MutableList<ReplayRead>) {
        // Only two subtypes make a notice; other system records and those before any prompt are
        // ignored.
        val sub = turnId ?: return
        val text = when (node.path("subtype").asString("")) {
            "compact_boundary" -> "The conversation was compacted."
            "api_error" -> "The model's API answered with an error; Claude Code retried."
            else -> return
        }
        val sequence = node.path("uuid").asString("").ifBlank { at.toString() }
        out.add(
            ReplayRead.Step(
                AgentItemResponse(
                    id = "n-$sequence",
                    turnId = sub,
                    kind = "notice",
                    summary = text,
                    startedAt = at,
                    endedAt = at,
                ),
            ),
        )
    }

    private fun resultText(content: JsonNode): String = when {
        content.isString -> content.asString()
        content.isArray -> content.mapNotNull {
            if (it.path("type").asString("") == "text") it.path("text").asString("") else null
        }.joinToString("\n")
        else -> ""
    }

    private class Open(val name: String, val input: JsonNode, val item: AgentItemResponse)

    companion object {
        // Local command output and slash-command tags inside user text.
        private val COMMANDS = Regex("<local-command-stdout>(.*?)</local-command-stdout>", RegexOption.DOT_MATCHES_ALL)
        private val COMMAND_NAME = Regex("<command-name>(.*?)</command-name>")
        private val COMMAND_ARGS = Regex("<command-args>(.*?)</command-args>", RegexOption.DOT_MATCHES_ALL)

        /** User text that opens with a tag is shown as a notice. */
        private val NOTICE = Regex("^<[a-z][a-z-]*>")

        /**
         * For example, "sdk-ts" gives "app", while "cli" or an empty value gives "terminal".
         */
        fun where(entrypoint: String) = if (entrypoint.startsWith("sdk")) "app" else "terminal"
    }
}
