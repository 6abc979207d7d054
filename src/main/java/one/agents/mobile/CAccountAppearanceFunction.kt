/*
 * Adapts MobileViewModel.appearance into a (String) -> Unit callback.
 */
package one.agents.mobile

class CAccountAppearanceFunction(private val receiver: MobileViewModel) : Function1<String, Unit> {
    final operator override fun invoke(p0: String) { receiver.appearance(p0) }
}
