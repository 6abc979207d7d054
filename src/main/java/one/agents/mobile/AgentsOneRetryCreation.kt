/*
 * Wraps the creation retry as a no-argument function over the view model.
 */
package one.agents.mobile

/** Asks the view model to retry the failed creation. */
class AgentsOneRetryCreation(
  private val model: MobileViewModel
) : () -> Unit {
  override fun invoke() {
    model.retryCreation()
  }
}
