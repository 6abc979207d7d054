/*
 * Collects a flow for one fixed conversation and reports each emitted value to the view model.
 */
package one.agents.mobile

import kotlinx.coroutines.flow.FlowCollector
import one.agents.mobile.contract.Conversation

/** Acknowledges the collected visible ids for the conversation. */
internal class ConversationDetailVisibility(
  private val model: MobileViewModel,
  private val conversation: Conversation
) : FlowCollector<List<String>> {
  override suspend fun emit(value: List<String>) {
    // Each emission sends the whole list again under the same conversation id.
    model.acknowledgeVisible(conversation.id, value)
  }
}
