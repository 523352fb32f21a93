package com.altatix.agentreplay

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runInterruptible

internal class RunInterruptibleTask(private val runnable: Runnable) {
    /**
     * Runs the blocking task through runInterruptible so coroutine cancellation
     * interrupts the thread that runs it.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        // An InterruptedException thrown by the runnable on cancellation is rethrown as
        // CancellationException.
        runInterruptible {
            runTask(runnable)
        }
    }

    private fun runTask(runnable: Runnable) {
        runnable.run()
    }
}
