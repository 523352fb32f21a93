/*
 * Puts recordings with the larger busy value first by comparing b against a.
 */
package com.altatix.agentreplay

import com.altatix.client.response.ReplayRecordingResponse

class RecordingsBusyComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as ReplayRecordingResponse).busy, (a as ReplayRecordingResponse).busy)
}
