package com.altatix.client.response

/** One turn of a recording: its prompt, where it ran, its times and its range of step numbers. */
data class ReplayTurnResponse(
    val turn: String,
    val prompt: String,
    val place: String,
    val at: Long,
    val endedAt: Long?,
    val firstSeq: Long,
    val lastSeq: Long,
)
