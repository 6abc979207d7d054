/*
 * Wraps back navigation as a no-argument function holding the view model.
 */
package one.agents.mobile

/** Forwards back navigation to the view model. */
class AgentsOneBack(
  private val model: MobileViewModel
) : () -> Unit {
  override fun invoke() {
    model.back()
  }
}
