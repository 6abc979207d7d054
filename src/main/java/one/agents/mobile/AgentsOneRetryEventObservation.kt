/*
 * Wraps the event-observation retry as a no-argument function over the view model.
 */
package one.agents.mobile

/** Asks the view model to retry observing events. */
class AgentsOneRetryEventObservation(
  private val model: MobileViewModel
) : () -> Unit {
  override fun invoke() {
    model.retryEventObservation()
  }
}
