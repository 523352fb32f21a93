package com.altatix.client.response

/** One agent's setup row: whether its CLI is installed, its version, the folder its logs are read from, and whether that version is tested. */
data class ReplayAgentSetupResponse(
    val id: String,
    val name: String,
    val installed: Boolean,
    val version: String?,
    val projectsPath: String,
    val projectsReadable: Boolean,
    val tested: Boolean,
)
