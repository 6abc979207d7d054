/*
 * Wraps the connection refresh as a no-argument function value.
 */
package one.agents.mobile

/** Asks the view model to refresh its connection. */
class AgentsOneRefreshConnection(
  private val model: MobileViewModel
) : () -> Unit {
  override fun invoke() {
    model.refreshConnection()
  }
}
