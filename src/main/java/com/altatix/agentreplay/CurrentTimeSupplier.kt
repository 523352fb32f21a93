/*
 * Supplies current epoch milliseconds, callable directly or as a () -> Long.
 */
package com.altatix.agentreplay

internal object CurrentTimeSupplier : () -> Long {
    fun now(): Long = System.currentTimeMillis()

    override operator fun invoke(): Long = now()
}
