package com.altatix.eventlog

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.transformWhile

/**
 * Live event streams, one per key (a recording). Each event gets the next number of its stream;
 * the last [capacity] events are replayed to a follower that joins late, from the number it has
 * seen. An event that [isEnd] accepts closes the stream and ends every follow.
 */
class EventStreams<T>(
    private val isEnd: (T) -> Boolean = { false },
    private val capacity: Int = 64,
) {
    private class Stream<T>(capacity: Int) {
        var last = 0L
        var ended = false
        val events = MutableSharedFlow<Pair<Long, T>>(replay = capacity, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    }

    private val streams = ConcurrentHashMap<String, Stream<T>>()

    /** Opens the stream for [key], anew when its last one has ended. */
    fun open(key: String) {
        streams.compute(key) { _, old -> if (old == null || old.ended) Stream(capacity) else old }
    }

    fun isOpen(key: String): Boolean = streams[key]?.ended == false

    /** Adds [event] to the open stream of [key]; nothing happens when there is none. */
    fun publish(key: String, event: T) {
        val stream = streams[key] ?: return
        synchronized(stream) {
            if (stream.ended) return
            if (isEnd(event)) stream.ended = true
            stream.events.tryEmit(++stream.last to event)
        }
    }

    /** Publishes [event], the end event of [key]. */
    fun finish(key: String, event: T) = publish(key, event)

    fun contains(key: String): Boolean = streams.containsKey(key)

    fun stream(key: String, after: Long): Flow<Pair<Long, T>>? = follow(key, after)

    /** The events of [key] numbered after [after] until its end event, or null when there is no stream. */
    fun follow(key: String, after: Long): Flow<Pair<Long, T>>? =
        streams[key]?.events
            ?.filter { it.first > after }
            ?.transformWhile { emit(it); !isEnd(it.second) }
}
