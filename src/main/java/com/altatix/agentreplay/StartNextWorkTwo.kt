package com.altatix.agentreplay

import kotlinx.coroutines.channels.ChannelResult

// The received work item, or null when the receive did not succeed
private suspend inline fun startNextWorkTwo(
    result: ChannelResult<DefaultAgentReplay.Work?>,
): DefaultAgentReplay.Work? = result.getOrNull()
