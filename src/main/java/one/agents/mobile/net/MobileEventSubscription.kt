/*
 * Gives subscriptions `AutoCloseable`'s `close`, so they work with `use` blocks.
 */
package one.agents.mobile.net

/** A live event subscription that can be closed. */
fun interface MobileEventSubscription : AutoCloseable {
    override fun close()
}
