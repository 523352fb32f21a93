package com.altatix.agentreplay

import kotlinx.coroutines.runInterruptible

// Runs the blocking loop so that cancelling the coroutine interrupts it
internal suspend fun runEventLoop(loop: Runnable) {
    // An InterruptedException thrown by the loop comes back as CancellationException.
    runInterruptible(block = loop::run)
}
