/*
 * Suspends until the next stream event arrives, then returns it.
 */
package one.agents.mobile

import kotlinx.coroutines.channels.Channel
import one.agents.mobile.net.StreamEvent

internal suspend fun Channel<StreamEvent>.receiveStreamEvent(): StreamEvent = receive()
