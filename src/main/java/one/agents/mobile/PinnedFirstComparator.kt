/*
 * Puts pinned conversations ahead of unpinned ones and is used as the first key in a chain.
 */
package one.agents.mobile

import kotlin.comparisons.compareValues
import one.agents.mobile.contract.Conversation

class PinnedFirstComparator :
    Comparator<Conversation> {
    /**
     * Swapping the arguments reverses the natural order, so pinned true sorts before false.
     */
    override fun compare(
        left: Conversation,
        right: Conversation,
    ): Int =
        compareValues(right.pinned, left.pinned)
}
