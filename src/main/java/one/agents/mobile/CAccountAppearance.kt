/*
 * Adapts MobileViewModel.appearance into a (String) -> Unit callback.
 */
package one.agents.mobile

class CAccountAppearance(private val receiver: MobileViewModel) : Function1<String, Unit> {
    final operator override fun invoke(appearance: String) { receiver.appearance(appearance) }
}
