package com.altatix.client.response

/** One step of a recording as the viewer shows it: a prompt, message, thinking block, notice or tool card. */
data class AgentItemResponse(
    val id: String,
    val turnId: String = "",
    val kind: String,
    val parentId: String? = null,
    val toolType: String? = null,
    val category: String? = null,
    val summary: String? = null,
    val detail: String? = null,
    val body: String? = null,
    val path: String? = null,
    val command: String? = null,
    val input: String? = null,
    val output: String? = null,
    val exitCode: Int? = null,
    val status: String? = null,
    val commentary: Boolean = false,
    val todos: List<AgentTodo> = emptyList(),
    val changes: List<AgentChangeResponse> = emptyList(),
    val sessionId: String? = null,
    val startedAt: Long,
    val endedAt: Long? = null,
    val durationMs: Long = 0,
)
