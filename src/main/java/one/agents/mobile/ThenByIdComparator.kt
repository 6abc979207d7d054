/*
 * Breaks ties left by another comparator by ascending id, so equal items still get a fixed order.
 */
package one.agents.mobile

import kotlin.comparisons.compareValues
import one.agents.mobile.contract.Conversation

class ThenByIdComparator(
    private val previousComparator: Comparator<Conversation>,
) :
    Comparator<Conversation> {
    /**
     * The id is compared only when previousComparator returns 0; any nonzero result is passed
     * through unchanged.
     */
    override fun compare(
        left: Conversation,
        right: Conversation,
    ): Int =
        previousComparator.compare(left, right).takeIf { it != 0 }
            ?: compareValues(left.id, right.id)
}
