/*
 * Chains a given primary comparator with a tiebreak: when it returns zero, the recording with the
 * later updatedAt sorts first.
 */
package com.altatix.agentreplay

import com.altatix.client.response.ReplayRecordingResponse

internal class ThenComparator(
    private val first: Comparator<ReplayRecordingResponse>,
) : Comparator<ReplayRecordingResponse> {
    override fun compare(a: ReplayRecordingResponse, b: ReplayRecordingResponse): Int {
        val cmp = first.compare(a, b)
        return if (cmp != 0) cmp else compareValues(b.updatedAt, a.updatedAt)
    }
}
