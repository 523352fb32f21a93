/*
 * Orders recordings newest updatedAt first, because swapping the operands reverses compareValues,
 * so an updatedAt of 5 sorts before 3.
 */
package com.altatix.agentreplay

import com.altatix.client.response.ReplayRecordingResponse

class TerminalHistoryUpdatedAtComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as ReplayRecordingResponse).updatedAt, (a as ReplayRecordingResponse).updatedAt)
}
