/*
 * Treats a state as idle exactly when it is not marked busy.
 */
package one.agents.mobile

private class RecoverEventSnapshotIdleCheckOther {
    suspend fun check(it: MobileState): Boolean = !it.busy
}
