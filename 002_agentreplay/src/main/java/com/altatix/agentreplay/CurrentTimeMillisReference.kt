package com.altatix.agentreplay

import kotlin.jvm.functions.Function0

/**
 * Wall clock as a () -> Long, in milliseconds since the Unix epoch.
 */
internal object CurrentTimeMillisReference : Function0<Long> {
    override fun invoke(): Long = System.currentTimeMillis()
}
