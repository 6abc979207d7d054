/*
 * Wraps error dismissal as a no-argument function holding the view model.
 */
package one.agents.mobile

/** Dismisses the error shown by the view model. */
class AgentsOneDismissError(
  private val model: MobileViewModel
) : () -> Unit {
  override fun invoke() {
    model.dismissError()
  }
}
