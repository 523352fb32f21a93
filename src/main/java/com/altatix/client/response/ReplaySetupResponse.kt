package com.altatix.client.response

/** The recorder's setup report for the open folder: agent rows, the folder's two switches, counts, disk use and retention. */
data class ReplaySetupResponse(
    val sources: List<ReplayAgentSetupResponse>,
    val recording: Boolean,
    val alwaysConnect: Boolean,
    val folder: String?,
    val recordings: Int,
    val savedRecordings: Int,
    val cacheBytes: Long = 0,
    val nowMs: Long = 0,
    val retentionDays: Int,
)
