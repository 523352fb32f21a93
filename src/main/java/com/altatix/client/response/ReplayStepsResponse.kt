package com.altatix.client.response

/** One page of a recording's steps, with the step number to continue after, or null at the end. */
data class ReplayStepsResponse(
    val steps: List<ReplayStepResponse>,
    val nextAfter: Long?,
)
