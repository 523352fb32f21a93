package com.altatix.client.response

/** A recording's detail: the recording, its turns, its file versions and its last step number. */
data class ReplayDetailResponse(
    val recording: ReplayRecordingResponse,
    val turns: List<ReplayTurnResponse>,
    val files: List<ReplayFileVersionResponse>,
    val lastSeq: Long,
)
