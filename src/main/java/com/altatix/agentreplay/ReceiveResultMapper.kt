/*
 * Unwraps a channel receive result into its Work, or null if failed or closed.
 */
package com.altatix.agentreplay

import kotlinx.coroutines.channels.ChannelResult

internal class ReceiveResultMapper {
    suspend fun mapReceivedResult(result: ChannelResult<DefaultAgentReplay.Work>): DefaultAgentReplay.Work? = result.getOrNull()
}
