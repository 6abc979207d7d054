/*
 * Exposes owner selection as an (OwnerSpace) -> Unit value holding only the view model.
 */
package one.agents.mobile

import one.agents.mobile.contract.OwnerSpace

/** Forwards the selected owner space to the view model. */
class AgentsOneSelectOwner(
  private val model: MobileViewModel
) : (OwnerSpace) -> Unit {
  override fun invoke(owner: OwnerSpace) {
    model.selectOwner(owner)
  }
}
