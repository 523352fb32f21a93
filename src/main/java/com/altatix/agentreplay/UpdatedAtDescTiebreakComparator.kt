/*
 * Compares updatedAt with arguments reversed for descending order, the same ordering
 * ThenComparator falls back to on ties.
 */
package com.altatix.agentreplay

import com.altatix.client.response.ReplayRecordingResponse

/** Newest [ReplayRecordingResponse.updatedAt] first. */
internal class UpdatedAtDescTiebreakComparator : Comparator<ReplayRecordingResponse> {
    override fun compare(a: ReplayRecordingResponse, b: ReplayRecordingResponse): Int = compareValues(b.updatedAt, a.updatedAt)
}
