package com.altatix.agentreplay

import kotlinx.coroutines.channels.ChannelResult

// The received work item, or null when the receive did not succeed
private suspend inline fun startNextWorkOne(
    result: ChannelResult<DefaultAgentReplay.Work?>,
): DefaultAgentReplay.Work? = result.getOrNull()
