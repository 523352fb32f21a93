/*
 * A no-argument function object that returns System.currentTimeMillis() and reports itself as a
 * reference to that method.
 */
package com.altatix.agentreplay

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal object CurrentTimeMillisReference : FunctionReferenceImpl(0, System::class.java, "currentTimeMillis", "currentTimeMillis()J", 0), Function0<Any?> {
    override fun invoke(): Long = System.currentTimeMillis()
}
