package com.altatix.agentreplay.store

/** A turn of a recording. [firstSeq]..[lastSeq] is its step-seq range. */
data class StoredTurn(val recordingId: String, val id: String, val prompt: String, val place: String, val at: Long, val endedAt: Long?, val firstSeq: Long, val lastSeq: Long)
