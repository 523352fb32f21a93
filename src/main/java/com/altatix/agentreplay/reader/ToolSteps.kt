package com.altatix.agentreplay.reader

import com.altatix.client.Json
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentTodo
import com.altatix.jackson.mapElements
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/** Turns a tool call's raw input into the plain-English card the viewer shows. */
class ToolSteps(private val root: Path?) {

    fun describe(id: String, turnId: String, name: String, input: JsonNode, at: Long, parentId: String? = null): AgentItemResponse {
        // A string field of the tool input, or null when it is missing or blank.
        fun s(field: String): String? = input.path(field).asString("").ifBlank { null }

        // The file the tool touches, shown relative to the session's folder when it lies inside it.
        val filePath = s("file_path") ?: s("notebook_path") ?: s("path")
        // Null when the input names no file, so each summary falls back to generic wording.
        val shown = filePath?.let { this.relative(it) }
        // Every card starts out as "running" and carries the full tool input as JSON, whatever the
        // branch shows.
        val base = AgentItemResponse(id, turnId, "tool", parentId, name, status = "running", input = Json.write(input), startedAt = at)
        fun item(summary: String, category: String) = base.copy(category = category, summary = summary)
        // An unknown tool still gets a card; for example "mcp__github__create_issue" shows as
        // "github · create_issue" in category "mcp".
        return when (name) {
            // ── Read the room ──
            "Read"            -> item("Read ${shown ?: "a file"}",                          "read")
                .copy(path = shown)
            "Grep"            -> item("Search for ${s("pattern") ?: "text"}",               "search")
                .copy(detail = s("glob"), path = shown)
            "Glob"            -> item("Find ${s("pattern") ?: "files"}",                    "list")
                .copy(path = shown)
            "LS"              -> item("List ${shown ?: "a folder"}",                        "list")
                .copy(path = shown)
            "WebFetch"        -> item("Read ${s("url") ?: "a page"}",                       "web")
                .copy(detail = s("prompt"))
            "WebSearch"       -> item("Search the web for ${s("query") ?: "…"}",            "web")

            // ── Change it ──
            "Write"           -> item("Write ${shown ?: "a file"}",                         "edit")
                .copy(path = shown)
            "Edit"            -> item("Edit ${shown ?: "a file"}",                          "edit")
                .copy(path = shown)
            "MultiEdit"       -> item("Edit ${shown ?: "a file"}",                          "edit")
                .copy(path = shown)
            "NotebookEdit"    -> item("Edit ${shown ?: "a file"}",                          "edit")
                .copy(path = shown)

            // ── Run a command ──
            "Bash"            -> {
                // Falls back to the command, then the tool name, so the summary is never blank.
                val summary = s("description") ?: s("command") ?: name
                item(summary, "command").copy(command = s("command"))
            }
            "BashOutput"      -> item(s("description") ?: (s("command") ?: name), "command").copy(command = s("command"))

            // ── Delegate ──
            "Task"            -> {
                // Task and Agent build the same card.
                val desc = s("description") ?: "Sub-agent"
                item(desc,                                                           "task")
                    .copy(detail = s("subagent_type"), body = s("prompt"))
            }
            "Agent"           -> {
                val desc = s("description") ?: "Sub-agent"
                item(desc,                                                           "task")
                    .copy(detail = s("subagent_type"), body = s("prompt"))
            }

            // ── Plan ──
            "TodoWrite"       -> item("Plan",                                               "todo")
                .copy(todos = input.path("todos").mapElements { todo ->
                    AgentTodo(todo.path("content").asString(""), todo.path("status").asString("pending"), todo.path("activeForm").asString("").ifBlank { null })
                })
            "ExitPlanMode"    -> item("Proposed a plan",                                    "plan")
                .copy(body = s("plan"))

            // ── Decide ──
            "AskUserQuestion" -> item("Asked a question",                                   "question")

            // Any other tool, MCP ones included, still shows up instead of vanishing.
            else              -> item(name.removePrefix("mcp__").replace("__", " · "),
                if (name.startsWith("mcp__")) "mcp" else "other")
        }
    }

    /** The path the viewer shows: relative to the session's folder, so it stays readable and
     *  the same on every machine. Paths that don't belong to the session come back unchanged. */
    fun relative(file: String): String {
        // A string that Path.of rejects is shown as it came instead of failing the card.
        val abs = runCatching { Path.of(file) }.getOrNull() ?: return file
        val base = root ?: return file
        // Normalizing before the prefix check keeps "root/../x" from counting as inside, and
        // Path.startsWith compares whole names, so "/a/bc" is not under "/a/b". Relative paths are
        // returned unchanged.
        if (!abs.isAbsolute || !abs.normalize().startsWith(base)) return file
        // Backslashes become forward slashes so Windows paths read the same. Example: root
        // /home/u/proj and /home/u/proj/src/A.kt give "src/A.kt".
        return base.relativize(abs.normalize()).toString().replace('\\', '/')
    }

    /** Whether a path lies inside the session's folder. Relative paths count as inside. */
    fun inside(file: String): Boolean {
        // With no session folder nothing counts as inside, while relative() then returns every
        // path unchanged.
        val base = root ?: return false
        val abs = runCatching { Path.of(file) }.getOrNull() ?: return false
        return if (!abs.isAbsolute) true else abs.normalize().startsWith(base)
    }
}
