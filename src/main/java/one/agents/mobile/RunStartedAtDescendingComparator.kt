/*
 * Orders runs newest first by startedAt, swapping the arguments to invert compareValues.
 */
package one.agents.mobile

import one.agents.mobile.contract.Run

class RunStartedAtDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as Run).startedAt, (a as Run).startedAt)
    }
}
