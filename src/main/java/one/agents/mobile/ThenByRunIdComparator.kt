/*
 * Wraps another comparator and breaks its ties by ascending runId, giving runs with equal keys a
 * fixed order.
 */
package one.agents.mobile

import one.agents.mobile.contract.Run

class ThenByRunIdComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as Run).runId, (b as Run).runId)
    }
}
