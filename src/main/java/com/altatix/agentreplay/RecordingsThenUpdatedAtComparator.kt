/*
 * Adds a tie-break to another comparator: the previous ordering decides, and only pairs it calls
 * equal fall back to newest updatedAt first.
 */
package com.altatix.agentreplay

import com.altatix.client.response.ReplayRecordingResponse

class RecordingsThenUpdatedAtComparator<T>(
    private val previous: Comparator<Any?>,
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues((b as ReplayRecordingResponse).updatedAt, (a as ReplayRecordingResponse).updatedAt)
    }
}
