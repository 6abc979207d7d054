/*
 * Exposes readCurrentDeviceLabel as a MobileViewModel extension without adding anything to it.
 */
package one.agents.mobile

internal suspend fun MobileViewModel.readDeviceLabel() {
    readCurrentDeviceLabel()
}
