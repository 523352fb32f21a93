/*
 * Converts a Claude Code session log, one JSON line at a time, into replay events: metadata
 * updates, turns, steps, token usage and recorded file or command changes. Each call to read
 * parses one line, merges its session fields into the running metadata, then dispatches on the
 * line's type. A user prompt closes the previous turn and opens a new one, and assistant, system
 * and notice lines attach steps to that open turn, so lines must be fed in log order. Tool calls
 * are emitted as draft steps when requested and held by call id. When the matching result arrives
 * they are emitted again with status, output and changes, and file reads, edits and shell commands
 * are passed to the change recorder.
 */
package com.altatix.agentreplay.reader

import com.altatix.client.Json
import com.altatix.client.response.AgentChangeResponse
import com.altatix.client.response.AgentItemResponse
import com.altatix.jackson.mapElements
import app.replay.BashEditDiffs
import app.replay.ChangeRecorder
import app.replay.DiffPatchBuilder
import app.replay.LineSource
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode
import java.nio.file.Path
import java.time.Instant
import java.util.HashMap

/**
 * Turns one line of a Claude Code session log into replay events. Feed it lines in
 * order; it keeps the state a session needs between lines: which tool call each
 * result answers and which turn the steps belong to.
 */
class ClaudeTranscriptReader(
    root: Path?,
    commits: LineSource,
) : TranscriptReader {

    /**
     * Builds the draft step for each tool call and supplies the display path and the inside flag
     * for file changes.
     */
    private val toolSteps = ToolSteps(root)

    /**
     * Receives reads, shell commands and file changes; whatever it returns is appended to the
     * output as extra events.
     */
    private val changeTracker = ChangeRecorder(root, commits)

    /**
     * Tool calls waiting for their result, keyed by call id; a repeated id overwrites the earlier
     * entry, and a result whose id is not here is skipped.
     */
    private val pendingTools = HashMap<String, PendingTool>()
    /**
     * Null until the first user prompt; while null, assistant lines, system lines and notices
     * produce no steps.
     */
    private var turnId: String? = null
    /**
     * Prompt id of the line that opened the current turn; it may be null, and then no later line
     * can join that turn by prompt id.
     */
    private var lastPromptId: String? = null
    /**
     * Last positive timestamp, used for lines whose timestamp is missing or unparsable.
     */
    private var lastTimestamp = 0L
    /**
     * Last emitted metadata; every change is emitted as a full copy and then becomes the new
     * baseline.
     */
    private var meta = ReplayRead.Meta()
    /**
     * Set by the first ai-title line, after which summary lines no longer change the title.
     */
    private var titleSet = false
    /** The highest token counts seen so far for each request id. */
    private val tokenTotals = HashMap<String, Tokens>()

    /** Token counts for one request. */
    private data class Tokens(
        val input: Long = 0,
        val output: Long = 0,
        val cacheRead: Long = 0,
        val cacheWrite: Long = 0,
    )

    /** Maps an entrypoint value to where the session ran. */
    companion object EntrypointMapper {
        /** A body that opens with a lowercase tag. */
        private val tagPattern = """^<[a-z][a-z-]*>""".toRegex()

        // Example: "sdk-ts" maps to "app"; an empty or missing entrypoint maps to "terminal".
        fun entrypointKind(value: String): String = if (value.startsWith("sdk")) "app" else "terminal"

        fun where(entrypoint: String) = if (entrypoint.startsWith("sdk")) "app" else "terminal"
    }

    /**
     * Captures the call's input, its draft step and the working directory at request time, since
     * later lines may change the metadata cwd before the result arrives.
     */
    private class PendingTool(
        val toolName: String,
        val input: JsonNode,
        val response: AgentItemResponse,
        val cwd: String?,
    )

    /**
     * Blank text, malformed JSON and non-object JSON all yield an empty list rather than an
     * exception, so a bad line never stops the session.
     */
    override fun read(text: String): List<ReplayRead> {
        if (text.isBlank()) return emptyList()
        val line = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return emptyList()
        if (!line.isObject) return emptyList()

        val out = mutableListOf<ReplayRead>()
        val ts = nonBlankField(line, "timestamp")
        /**
         * Example: a line without a timestamp that follows one at 1000 ms gets 1000; if no earlier
         * line had a time it gets 0.
         */
        val time = ts?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: lastTimestamp.takeIf { it > 0 } ?: 0L
        /**
         * A time of 0 never overwrites the fallback.
         */
        if (time > 0) lastTimestamp = time

        /**
         * Runs before the sidechain check so sidechain lines still update the session metadata.
         */
        applyMetadata(line, time, out)

        // Sidechain lines only contribute metadata.
        if (line.path("isSidechain").asBoolean(false)) return out
        /**
         * Unknown types contribute only the metadata already gathered.
         */
        when (line.path("type").asString("")) {
            "user" -> handleUser(line, time, out)
            "assistant" -> handleAssistant(line, time, out)
            "system" -> handleSystem(line, time, out)
            // A one-line recap; ignored once an AI title was seen.
            "summary" -> {
                // Each summary line may replace an earlier summary title until an ai-title has
                // been seen.
                if (!titleSet) nonBlankField(line, "summary")?.let {
                    emitMeta(out, meta.copy(title = it))
                }
            }
            // An AI title replaces any summary title from here on.
            "ai-title" -> nonBlankField(line, "aiTitle")?.let {
                titleSet = true
                emitMeta(out, meta.copy(title = it))
            }
        }
        return out
    }

    /**
     * Pick up the session's id, working directory, branch and version from whichever
     * lines carry them, and the first positive timestamp.
     * Emit only when something changed.
     */
    private fun applyMetadata(line: JsonNode, time: Long, out: MutableList<ReplayRead>) {
        val m = meta
        // Missing or blank fields keep their previous values, while the start time keeps the first
        // positive time and is never moved later.
        val next = m.copy(
            sessionId = nonBlankField(line, "sessionId") ?: m.sessionId,
            cwd = nonBlankField(line, "cwd") ?: m.cwd,
            branch = nonBlankField(line, "gitBranch") ?: m.branch,
            version = nonBlankField(line, "version") ?: m.version,
            at = m.at ?: time.takeIf { it > 0 },
        )
        // Data-class equality keeps unchanged metadata from being emitted on every line.
        if (next != m) emitMeta(out, next)
    }

    /**
     * Updating the state together with the output keeps the next comparison in sync with what
     * consumers have received.
     */
    private fun emitMeta(out: MutableList<ReplayRead>, newMeta: ReplayRead.Meta) {
        meta = newMeta
        out += newMeta
    }

    /**
     * The checks run in a fixed order: tool results, meta lines, text extraction, local command
     * output, non-human origin, leading tag, then slash command or plain prompt, with only the
     * last opening or extending a turn.
     */
    private fun handleUser(line: JsonNode, time: Long, out: MutableList<ReplayRead>) {
        val content = line.path("message").path("content")
        // Lines carrying tool results are handled separately.
        if (content.isArray && content.any { it.path("type").asString("") == "tool_result" }) {
            handleToolResults(line, content, time, out)
            return
        }
        // Meta lines are not shown.
        if (line.path("isMeta").asBoolean(false)) return
        // Text blocks joined, with a marker for each image.
        val text = if (content.isArray) {
            // Example: blocks [text "hi", image] give "hi\n[picture]"; blocks of any other type
            // are dropped.
            content.filter { val type = it.path("type").asString(""); type == "text" || type == "image" }
                .mapNotNull {
                    when (it.path("type").asString("")) {
                        "text" -> it.path("text").asString("")
                        else -> "[picture]"
                    }
                }
                .joinToString("\n")
        } else {
            content.asString("")
        }
        // A prompt with no visible text opens no turn.
        if (text.isBlank()) return
        val origin = line.path("origin").path("kind").asString("")
        // The pattern lacks DOT_MATCHES_ALL, so a command name is found only when it sits on one
        // line.
        val commandName = """<command-name>(.*?)</command-name>""".toRegex().find(text)?.groupValues?.get(1)
        // Local slash-command output becomes a notice.
        val stdout = """<local-command-stdout>(.*?)</local-command-stdout>""".toRegex(RegexOption.DOT_MATCHES_ALL)
            .find(text)?.groupValues?.get(1)
        // Checked before origin, so command output becomes a notice in the current turn and never
        // opens a turn; without a turn it is dropped.
        if (stdout != null) {
            emitNotice(line, time, stdout.trim(), out)
            return
        }
        // A non-human origin makes the line a notice.
        if (origin.isNotEmpty() && origin != "human") {
            emitNotice(line, time, text.trim(), out)
            return
        }
        // A body that opens with a tag, and is no slash command, is a notice too.
        if (origin != "human" && commandName == null && tagPattern.containsMatchIn(text.trimStart())) {
            emitNotice(line, time, text.trim(), out)
            return
        }
        // A slash command is shown as `/name args`.
        val summaryText = if (commandName != null) {
            // Example: name "review" with args " src " gives "/review src"; name "/help" with no
            // args gives "/help".
            val args = """<command-args>(.*?)</command-args>""".toRegex(RegexOption.DOT_MATCHES_ALL)
                .find(text)?.groupValues?.get(1)?.trim().orEmpty()
            val cmd = if (commandName.startsWith("/")) commandName else "/$commandName"
            "$cmd${if (args.isNotEmpty()) " $args" else ""}"
        } else {
            text.trim()
        }
        // Without a uuid the id falls back to the time, so two such lines at the same millisecond
        // share an id.
        val uuid = nonBlankField(line, "uuid") ?: "p$time"
        val promptKey = nonBlankField(line, "promptId")
        // A line sharing the current prompt id stays in the current turn.
        if (turnId != null && promptKey != null && promptKey == lastPromptId) {
            out += ReplayRead.Step(AgentItemResponse(id = "u-$uuid", turnId = turnId!!, kind = "user", summary = summaryText, startedAt = time, endedAt = time))
            return
        }
        // The previous turn ends at the new prompt's time before the new one opens.
        turnId?.let { out += ReplayRead.TurnEnd(it, time) }
        // Turn ids prefer the prompt id, so later lines with that prompt id can be matched to this
        // turn.
        val tid = "cli-${promptKey ?: uuid}"
        turnId = tid
        lastPromptId = promptKey
        // Metadata records the entry point only when it differs from the current value.
        val where = entrypointKind(line.path("entrypoint").asString(""))
        if (meta.where != where) emitMeta(out, meta.copy(where = where))
        // The turn event precedes its first user step, which uses the same summary text.
        out += ReplayRead.Turn(tid, summaryText, where, time)
        out += ReplayRead.Step(AgentItemResponse(id = "u-$uuid", turnId = tid, kind = "user", summary = summaryText, startedAt = time, endedAt = time))
    }

    /** A notice step in the current turn. */
    private fun emitNotice(line: JsonNode, time: Long, text: String, out: MutableList<ReplayRead>) {
        // Notices need an open turn; before the first prompt they are dropped.
        val tid = turnId ?: return
        if (text.isBlank()) return
        // Falls back to the time when there is no uuid, with the "n-" prefix keeping notice ids
        // apart from prompt ids.
        val id = nonBlankField(line, "uuid") ?: time.toString()
        out += ReplayRead.Step(
            AgentItemResponse(
                id = "n-$id",
                turnId = tid,
                kind = "notice",
                summary = text,
                startedAt = time,
                endedAt = time,
            ),
        )
    }

    /**
     * Ignored before the first prompt; otherwise it updates the model, records token use, then
     * emits one step per content block in block order.
     */
    private fun handleAssistant(line: JsonNode, time: Long, out: MutableList<ReplayRead>) {
        val tid = turnId ?: return
        val msg = line.path("message")
        nonBlankField(msg, "model")?.let { model ->
            // Model names in angle brackets are skipped.
            if (model != meta.model && !model.startsWith("<")) emitMeta(out, meta.copy(model = model))
        }
        // The request id groups usage across lines; if both it and the uuid are missing it is
        // empty and usage is skipped.
        val requestId = nonBlankField(msg, "id") ?: line.path("uuid").asString("")
        recordUsage(requestId, msg.path("usage"), out)
        // Block ids append the block index, e.g. "-t2" or "-r0", so each block of a line gets a
        // distinct id.
        val msgId = nonBlankField(line, "uuid") ?: requestId
        val blocks = msg.path("content")
        for ((index, block) in blocks.withIndex()) {
            when (block.path("type").asString("")) {
                "tool_use" -> {
                    val callId = block.path("id").asString("")
                    // A call without an id could never be matched to a result, so it is skipped.
                    if (callId.isBlank()) continue
                    val toolName = block.path("name").asString("tool")
                    val input = block.path("input")
                    // Kept until its result arrives.
                    val draft = toolSteps.describe(callId, tid, toolName, input, time)
                    pendingTools[callId] = PendingTool(toolName, input, draft, meta.cwd)
                    out += ReplayRead.Step(draft)
                }
                "text" -> {
                    val text = block.path("text").asString("")
                    if (text.isNotBlank()) {
                        out += ReplayRead.Step(
                            AgentItemResponse(id = "$msgId-t$index", turnId = tid, kind = "message", summary = text, startedAt = time, endedAt = time),
                        )
                    }
                }
                // An empty thinking block gets a note instead of nothing.
                "thinking", "redacted_thinking" -> {
                    // Blocks without a thinking field, as redacted ones may be, still get a step
                    // with an explanatory detail.
                    val thinking = block.path("thinking").asString("")
                    out += ReplayRead.Step(
                        AgentItemResponse(
                            id = "$msgId-r$index",
                            turnId = tid,
                            kind = "thinking",
                            summary = thinking,
                            detail = if (thinking.isBlank()) "Thinking (not written to the log)" else null,
                            startedAt = time,
                            endedAt = time,
                        ),
                    )
                }
            }
        }
    }

    /**
     * One request's token use across the transcript's lines.
     * The replay keeps the field-wise maximum of what it has seen per request id,
     * and emits the rise against the last total.
     */
    private fun recordUsage(messageId: String, usage: JsonNode, out: MutableList<ReplayRead>) {
        // Example for one request id: usage (input 100, output 5) emits 100 and 5; then (100, 40)
        // emits 0 and 35; a repeat of (100, 40) emits nothing.
        if (usage.isMissingNode || messageId.isEmpty()) return
        val measured = Tokens(
            input = usage.path("input_tokens").asLong(0) +
                usage.path("cache_creation_input_tokens").asLong(0) +
                usage.path("cache_read_input_tokens").asLong(0),
            output = usage.path("output_tokens").asLong(0),
            cacheRead = usage.path("cache_read_input_tokens").asLong(0),
            cacheWrite = usage.path("cache_creation_input_tokens").asLong(0),
        )
        val seen = tokenTotals[messageId] ?: Tokens()
        // A rise in cache fields alone, with input and output unchanged, emits nothing.
        if (measured.input <= seen.input && measured.output <= seen.output) return
        // The field-wise maximum means a line reporting less on one field never lowers a total.
        val total = Tokens(
            input = maxOf(measured.input, seen.input),
            output = maxOf(measured.output, seen.output),
            cacheRead = maxOf(measured.cacheRead, seen.cacheRead),
            cacheWrite = maxOf(measured.cacheWrite, seen.cacheWrite),
        )
        tokenTotals[messageId] = total
        // Emitted as a delta against the previous total, not as an absolute count.
        out += ReplayRead.Usage(
            input = total.input - seen.input,
            output = total.output - seen.output,
            absolute = false,
            cacheRead = total.cacheRead - seen.cacheRead,
            cacheWrite = total.cacheWrite - seen.cacheWrite,
        )
    }

    /** Compaction boundaries and API errors become notices. */
    private fun handleSystem(line: JsonNode, time: Long, out: MutableList<ReplayRead>) {
        val tid = turnId ?: return
        // Subtypes other than these two produce no step.
        val text = when (line.path("subtype").asString("")) {
            "compact_boundary" -> "The conversation was compacted."
            "api_error" -> "The model's API answered with an error; Claude Code retried."
            else -> return
        }
        val id = nonBlankField(line, "uuid") ?: time.toString()
        out += ReplayRead.Step(
            AgentItemResponse(
                id = "n-$id",
                turnId = tid,
                kind = "notice",
                summary = text,
                startedAt = time,
                endedAt = time,
            ),
        )
    }

    /**
     * Each result block is matched by call id and removed from the pending map, so a second result
     * for the same id is ignored; the updated step is then shaped by the draft's category.
     */
    private fun handleToolResults(line: JsonNode, results: JsonNode, time: Long, out: MutableList<ReplayRead>) {
        // This line-level detail object is shared by every result block in the line.
        val info = line.path("toolUseResult")
        for (result in results) {
            if (result.path("type").asString("") != "tool_result") continue
            val pending = pendingTools.remove(result.path("tool_use_id").asString("")) ?: continue
            val isError = result.path("is_error").asBoolean(false)
            val text = contentText(result.path("content"))
            // A refusal is recognized only from an error result's text; other errors count as
            // failed.
            val rejected = isError && (text.contains("doesn't want to proceed") || text.contains("was rejected") || text.contains("denied"))
            // Example: requested at 1000 ms, answered at 1500 ms gives 500; a clock that went
            // backwards gives 0.
            var response = pending.response.copy(
                durationMs = (time - pending.response.startedAt).coerceAtLeast(0),
                status = if (rejected) "denied" else if (isError) "failed" else "done",
                endedAt = time,
            )
            response = when (response.category) {
                "edit" -> if (isError) response.copy(output = text) else buildFileChange(pending, response, info, time, out)
                "command" -> {
                    // Only Bash calls go to the change recorder; other command tools just get
                    // their output, and the exit code is 1 on error and null otherwise.
                    if (pending.toolName == "Bash") recordBash(pending, response, info, bashOutput(info, text), isError, time, out)
                    response.copy(output = bashOutput(info, text), exitCode = if (isError) 1 else null)
                }
                "read" -> {
                    val lines = info.path("file").path("numLines").asInt(0)
                    response = response.copy(
                        detail = if (lines > 0) {
                            val start = info.path("file").path("startLine").asInt(1)
                            if (start > 1) "lines $start–${start + lines - 1}" else "$lines lines"
                        } else {
                            response.detail
                        },
                        output = text.takeIf { isError },
                    )
                    // A successful read may record the file's content.
                    if (!isError) recordReadSnapshot(pending, response, info, time, out)
                    response
                }
                // Question results show the input with the recorded answers.
                "question" -> {
                    response.copy(
                        input = withAnswers(pending.input, info) ?: response.input,
                        output = text,
                    )
                }
                "plan", "todo" -> response.copy(output = text.takeIf { isError })
                else -> response.copy(output = text)
            }
            // Same id as the draft, so the result step supersedes the draft step.
            out += ReplayRead.Step(response)
        }
    }

    /** The tool input, as JSON, with the result's answers attached. */
    private fun withAnswers(input: JsonNode, info: JsonNode): String? {
        // Returns null when there are no answers or the input is not an object; the deep copy
        // leaves the pending input unchanged.
        val answers = info.path("answers").takeIf { it.isObject } ?: return null
        val objectNode = input as? ObjectNode ?: return null
        val copy = objectNode.deepCopy()
        copy.set("answers", answers)
        return Json.write(copy)
    }

    private fun recordReadSnapshot(pending: PendingTool, response: AgentItemResponse, info: JsonNode, time: Long, out: MutableList<ReplayRead>) {
        val file = info.path("file")
        // Example: startLine 1, numLines 50 and totalLines 50 with no token cap counts as whole;
        // the different defaults, -1 and -2, make a missing count fail the test.
        if (info.path("type").asString("") != "text" || !file.isObject) return
        val content = file.path("content").takeIf { it.isString }?.asString() ?: return
        // A read is whole only if it is the file, neither windowed nor cut short at the token cap.
        val whole = file.path("startLine").asInt(1) == 1 &&
            file.path("numLines").asInt(-1) == file.path("totalLines").asInt(-2) &&
            !file.path("truncatedByTokenCap").asBoolean(false)
        if (!whole) return
        // The path from the result is preferred, then the one from the tool input; an unparsable
        // path skips the snapshot.
        val filePath = nonBlankField(file, "filePath") ?: nonBlankField(pending.input, "file_path") ?: return
        val path = runCatching { Path.of(filePath) }.getOrNull() ?: return
        out += changeTracker.recordRead(path, content, response.id, time)
    }

    private fun recordBash(
        pending: PendingTool,
        response: AgentItemResponse,
        info: JsonNode,
        output: String,
        isError: Boolean,
        time: Long,
        out: MutableList<ReplayRead>,
    ) {
        // Nothing is recorded without a command string.
        val command = nonBlankField(pending.input, "command") ?: return
        // Failed, interrupted or backgrounded runs.
        val unfinished = isError ||
            info.path("interrupted").asBoolean(false) ||
            pending.input.path("run_in_background").asBoolean(false) ||
            info.path("backgroundTaskId").asString("").isNotEmpty()
        // The working directory is the one captured when the call was made.
        out += changeTracker.recordCommand(
            response.id,
            command,
            pending.cwd?.let { runCatching { Path.of(it) }.getOrNull() },
            time,
            unfinished,
            BashEditDiffs.parse(info.path("bashEditDiff")),
            output,
        )
    }

    /**
     * Stdout and stderr are joined by a newline when non-blank; if both are blank, or the detail
     * is not an object, the result's text is used.
     */
    private fun bashOutput(node: JsonNode, fallback: String): String {
        if (!node.isObject) return fallback
        val text = listOf(node.path("stdout").asString(""), node.path("stderr").asString(""))
            .filter { it.isNotBlank() }
            .joinToString("\n")
        return text.ifBlank { fallback }
    }

    /** Attaches the change of a finished file tool call and records it. */
    private fun buildFileChange(pending: PendingTool, response: AgentItemResponse, info: JsonNode, time: Long, out: MutableList<ReplayRead>): AgentItemResponse {
        // Without any path the step is returned unchanged and no change is recorded.
        val path = nonBlankField(info, "filePath") ?: nonBlankField(pending.input, "file_path") ?: nonBlankField(pending.input, "notebook_path")
            ?: return response
        val originalNode = info.path("originalFile")
        // Null when originalFile is missing or not a string, which disables edit replay below.
        val original: String? = originalNode.takeIf { it.isString }?.asString()
        val isCreate = info.path("type").asString("") == "create"

        // The text after the edit, where it can be worked out.
        val updated: String? = when (pending.toolName) {
            "Write" -> info.path("content").takeIf { it.isString }?.asString() ?: pending.input.path("content").takeIf { it.isString }?.asString()
            "Edit" -> if (original != null) {
                // Yields null when the old string is not found, leaving the after-text unknown.
                replaceText(original, pending.input.path("old_string").asString(""), pending.input.path("new_string").asString(""), pending.input.path("replace_all").asBoolean(false))
            } else {
                null
            }
            "MultiEdit" -> if (original != null) {
                // Edits apply in order to the running text; the first failed match makes the whole
                // result null.
                var text: String? = original
                for (edit in pending.input.path("edits")) {
                    text ?: break
                    text = replaceText(text, edit.path("old_string").asString(""), edit.path("new_string").asString(""), edit.path("replace_all").asBoolean(false))
                }
                text
            } else {
                null
            }
            else -> null
        }
        val displayPath = toolSteps.relative(path)
        val inside = toolSteps.inside(path)
        // A structured patch from the result is used when present.
        val patch = info.path("structuredPatch")
        // Example: a hunk with oldStart 3, oldLines 2, newStart 3 and newLines 4 gives the header
        // "@@ -3,2 +3,4 @@" followed by its lines.
        val change = if (patch.isArray && patch.size() > 0) {
            val diff = patch.flatMap {
                listOf("@@ -${it.path("oldStart").asInt(0)},${it.path("oldLines").asInt(0)} +${it.path("newStart").asInt(0)},${it.path("newLines").asInt(0)} @@") +
                    it.path("lines").mapElements(::nodeText)
            }
            // Headers are removed before counting so they are not taken as added or removed lines.
            val body = diff.filterNot { line -> line.startsWith("@@") }
            val (added, removed) = DiffPatchBuilder.countChanges(body)
            AgentChangeResponse(path = displayPath, kind = if (isCreate) "add" else "update", additions = added, deletions = removed, hunks = diff, inside = inside)
        } else if (updated != null) {
            // Without a structured patch the diff is built from the before and after text, with no
            // before-text for a created file.
            DiffPatchBuilder.buildChange(displayPath, if (isCreate) null else original, updated, inside)
        } else {
            null
        }
        // The change is recorded even when no diff could be built, with a flag saying whether the
        // before-text is known.
        runCatching { Path.of(path) }.getOrNull()?.let { file ->
            out += changeTracker.recordChange(file, response.id, time, if (isCreate) null else original, isCreate || original != null, updated)
        }
        // The changes list is empty when no diff exists.
        return response.copy(path = displayPath, changes = listOfNotNull(change))
    }

    private fun replaceText(text: String, oldStr: String, newStr: String, all: Boolean): String? {
        // An empty old string matches only an empty text. Example on "a-b-a" replacing "a" with
        // "x": first only gives "x-b-a", all gives "x-b-x"; no match gives null.
        if (oldStr.isEmpty()) return if (text.isEmpty()) newStr else null
        val first = text.indexOf(oldStr).takeIf { it >= 0 } ?: return null
        return if (all) text.replace(oldStr, newStr) else text.substring(0, first) + newStr + text.substring(first + oldStr.length)
    }

    /**
     * A string is used as is, an array contributes its text blocks joined by newlines, and
     * anything else gives an empty string.
     */
    private fun contentText(node: JsonNode): String = when {
        node.isString -> node.asString()
        node.isArray -> node
            .filter { it.path("type").asString("") == "text" }
            .joinToString("\n") { it.path("text").asString("") }
        else -> ""
    }

    /** A field as text-or-nothing, so a blank string never stands in for a value. */
    private fun nonBlankField(node: JsonNode, path: String): String? =
        node.path(path).asString("").takeIf { it.isNotBlank() }

    private fun nodeText(node: JsonNode): String = node.asString("")
}
