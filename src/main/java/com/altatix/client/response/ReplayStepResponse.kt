package com.altatix.client.response

/** One numbered step of a recording: its step number, its time and its item. */
data class ReplayStepResponse(
    val seq: Long,
    val at: Long,
    val item: AgentItemResponse,
)
