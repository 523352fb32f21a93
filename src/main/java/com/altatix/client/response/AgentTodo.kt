package com.altatix.client.response

/** One entry of a plan an agent wrote (TodoWrite): what to do, its status, and its present-tense wording. */
data class AgentTodo(
    val content: String,
    val status: String,
    val activeForm: String?,
)
