/*
 * Adapts MobileViewModel.refreshOperations into a no-argument callback.
 */
package one.agents.mobile

class CAccountRefreshOperations(private val receiver: MobileViewModel) : Function0<Unit> {
    final operator override fun invoke() { receiver.refreshOperations() }
}
