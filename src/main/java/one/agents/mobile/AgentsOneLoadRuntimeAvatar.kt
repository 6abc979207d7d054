/*
 * Wraps avatar loading as a suspending function value, callable only from a coroutine; a null
 * runtime goes straight to the view model.
 */
package one.agents.mobile

import android.graphics.Bitmap
import one.agents.mobile.contract.Runtime

/** Loads the avatar bitmap of a runtime through the view model. */
class AgentsOneLoadRuntimeAvatar(
  private val model: MobileViewModel
) : suspend (Runtime?) -> Bitmap? {
  override suspend fun invoke(runtime: Runtime?): Bitmap? {
    return model.loadRuntimeAvatar(runtime)
  }
}
