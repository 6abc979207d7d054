/*
 * Pins, unpins, archives or unarchives a conversation by sending a PATCH with one boolean field,
 * passing the conversation's revision as the expected revision.
 */
package one.agents.mobile

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import one.agents.mobile.contract.Conversation

internal suspend fun MobileViewModel.patchConversation(
    field: String,
    conversation: Conversation,
    value: Boolean,
) {
    // Any other field name fails with IllegalArgumentException.
    require(field in setOf("pinned", "archived"))
    requireConversationManagement(conversation)
    submit(
        suffix = listOf("conversations", conversation.id),
        body = JsonObject(mapOf(field to JsonPrimitive(value))),
        revision = conversation.revision,
        method = "PATCH",
        expectedAction = "patchConversation",
    )
}
