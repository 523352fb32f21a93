/*
 * Turns a received ChannelResult into its Work, or null on failure or closure.
 */
package com.altatix.agentreplay

import kotlinx.coroutines.channels.ChannelResult

internal class ReceiveResultMapperAlt {
    suspend fun mapReceivedResult(result: ChannelResult<DefaultAgentReplay.Work>): DefaultAgentReplay.Work? = result.getOrNull()
}
