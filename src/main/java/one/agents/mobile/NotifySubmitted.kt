/*
 * Passes straight through to the callback, invoking it once.
 */
package one.agents.mobile

internal suspend fun notifySubmitted(onSubmitted: () -> Unit) {
    onSubmitted()
}
