/*
 * Breaks ties left by another comparator with the newest updatedAt first, and can be chained
 * because it takes the previous comparator.
 */
package one.agents.mobile

import kotlin.comparisons.compareValues
import one.agents.mobile.contract.Conversation

class ThenByUpdatedAtDescendingComparator(
    private val previousComparator: Comparator<Conversation>,
) : Comparator<Conversation> {
    /**
     * Right is compared against left here, so a later updatedAt sorts earlier; this applies only
     * when previousComparator returns 0.
     */
    override fun compare(
        left: Conversation,
        right: Conversation,
    ): Int =
        previousComparator.compare(left, right).takeIf { it != 0 }
            ?: compareValues(right.updatedAt, left.updatedAt)
}
