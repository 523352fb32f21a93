/*
 * Orders replay recordings by busy descending; passing b before a reverses compareValues'
 * ascending result.
 */
package com.altatix.agentreplay

import com.altatix.client.response.ReplayRecordingResponse

internal class BusyDescComparator : Comparator<ReplayRecordingResponse> {
    override fun compare(a: ReplayRecordingResponse, b: ReplayRecordingResponse): Int = compareValues(b.busy, a.busy)
}
