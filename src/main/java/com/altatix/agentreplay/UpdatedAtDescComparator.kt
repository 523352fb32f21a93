/*
 * Passing b before a to compareValues inverts natural ascending order, so larger timestamps come
 * first.
 */
package com.altatix.agentreplay

import com.altatix.client.response.ReplayRecordingResponse

/**
 * Newest-first by updatedAt.
 */
internal class UpdatedAtDescComparator : Comparator<ReplayRecordingResponse> {
    override fun compare(a: ReplayRecordingResponse, b: ReplayRecordingResponse): Int = compareValues(b.updatedAt, a.updatedAt)
}
