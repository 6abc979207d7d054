/*
 * Immutable record of a conversation's title, prompt, policy, owner and space; only epoch may be
 * null.
 */
package one.agents.mobile

import one.agents.mobile.contract.ExecutionPolicy

data class PendingConversationCreation(
    val title: String,
    val prompt: String,
    val policy: ExecutionPolicy,
    val ownerId: String,
    val spaceId: String,
    val epoch: String?
)
