/*
 * Wraps loading of older messages as a no-argument function over the view model.
 */
package one.agents.mobile

/** Asks the view model to load older messages. */
internal class ConversationDetailOlderMessages(
  private val model: MobileViewModel
) : () -> Unit {
  override fun invoke() {
    model.olderMessages()
  }
}
