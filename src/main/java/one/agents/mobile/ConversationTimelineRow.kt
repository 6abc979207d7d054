/*
 * Timeline row with a unique key. The timeline builder fills exactly one of message, run or
 * pending.
 */
package one.agents.mobile

import one.agents.mobile.contract.Message
import one.agents.mobile.contract.Run

internal data class ConversationTimelineRow(
    val key: String,
    val message: Message? = null,
    val run: Run? = null,
    val pending: PendingUserMessage? = null,
)
