/*
 * Orders operation receipts newest first by updatedAt; an element that is not an OperationReceipt
 * throws ClassCastException.
 */
package one.agents.mobile

import one.agents.mobile.contract.OperationReceipt

class ReceiptUpdatedAtDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as OperationReceipt).updatedAt, (a as OperationReceipt).updatedAt)
    }
}
