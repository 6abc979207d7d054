/*
 * Serializable page of operation receipts, with a nullable next cursor and a snapshot revision.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class OperationReceiptPage(
    val items: List<OperationReceipt>,
    val nextCursor: String?,
    val snapshotRevision: String,
)
