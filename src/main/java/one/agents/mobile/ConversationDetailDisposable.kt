/*
 * Serves as the cleanup result of a Compose DisposableEffect. When the effect leaves composition
 * or its keys change, dispose detaches the lifecycle observer and then stops read observation.
 */
package one.agents.mobile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the lifecycle observer and stops read observation on dispose. */
class ConversationDetailDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
  private val model: MobileViewModel
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(observer)
    model.stopReadObservation()
  }
}
