/*
 * Suspends until one refresh signal arrives on the channel.
 */
package one.agents.mobile

import kotlinx.coroutines.channels.Channel

internal suspend fun Channel<Unit>.awaitRefresh() {
    receive()
}
