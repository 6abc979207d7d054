/*
 * Serializable record of one operation, linking its ids, device, action, status and timestamps.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * Only resourceRef, resultRef and error have defaults, so decoding tolerates their absence; all
 * other fields are required.
 */
@Serializable
data class OperationReceipt(
    val operationId: String,
    val clientMutationId: String,
    val deviceId: String,
    val action: String,
    val resourceRef: ResourceRef? = null,
    val status: String,
    val resultRef: OperationResult? = null,
    val error: MobileError? = null,
    val createdAt: String,
    val updatedAt: String,
)
