/*
 * A two-argument function object that passes a folder and a path to gitHead on the bound
 * DefaultAgentReplay companion and returns the possibly null string it gives back.
 */
package com.altatix.agentreplay

import java.nio.file.Path

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class GitHeadReference(receiver: Any?) : FunctionReferenceImpl(2, receiver, DefaultAgentReplay.Companion::class.java, "gitHead", "gitHead(Ljava/nio/file/Path;Ljava/lang/String;)Ljava/lang/String;", 0), Function2<Path, String, Any?> {
    override fun invoke(folder: Path, path: String): String? = (receiver as DefaultAgentReplay.Companion).gitHead(folder, path)
}
