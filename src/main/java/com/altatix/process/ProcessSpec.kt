package com.altatix.process

/** A command to run: the program and its arguments, in argv form. */
data class ProcessSpec(val command: List<String>)
