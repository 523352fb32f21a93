package com.altatix.client.response

import com.fasterxml.jackson.annotation.JsonIgnore

/** One numbered step of a recording: its step number, its time and its item. */
data class ReplayStepResponse(
    val seq: Long,
    val at: Long,
    val item: AgentItemResponse,
) {
    @get:JsonIgnore
    val id: String
        get() = item.id
}
