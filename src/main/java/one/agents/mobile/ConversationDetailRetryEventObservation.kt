/*
 * The same event-observation retry as a function value, but visible only within this module.
 */
package one.agents.mobile

/** Asks the view model to retry observing events. */
internal class ConversationDetailRetryEventObservation(
  private val model: MobileViewModel
) : () -> Unit {
  override fun invoke() {
    model.retryEventObservation()
  }
}
