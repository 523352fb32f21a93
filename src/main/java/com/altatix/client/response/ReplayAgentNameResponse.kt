package com.altatix.client.response

/** An agent that has recordings in the folder: its id and display name. */
data class ReplayAgentNameResponse(
    val id: String,
    val name: String,
)
