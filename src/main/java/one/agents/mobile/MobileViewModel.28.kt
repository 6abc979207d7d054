/*
 * Sends owner-bound changes to the control service so that a retried request never applies twice.
 * `submit` first rejects requests locally: demo or cached-owner mode, a malformed revision, bad
 * ids, an oversize body or a schema mismatch. It then keys the request by a fingerprint in
 * `pendingMutations`, so a repeat of the same target reuses the stored mutation id and is looked
 * up rather than sent again. Each returned receipt is checked against the request, added to the
 * `operations` in `mutable`, and its pending entry is cleared once the status settles.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.OperationReceipt
import one.agents.mobile.contract.validateMobileSchema
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.checkId

class MobileViewModel(application: Application) :
    AndroidViewModel(application) {
    private val json: Json
    private val state: StateFlow<MobileState>
    private val mutable: MutableStateFlow<MobileState>
    private var credentials: Credentials? = null

    /**
     * Keyed by the fingerprint JSON string built in `submit`; holds at most 32 entries, because a
     * new fingerprint is refused once that many are pending.
     */
    private val pendingMutations: MutableMap<String, PendingMutation>

    /**
     * Checks a request, queues it as a pending mutation, sends it and reads back its operation receipt.
     * A mutation already pending for the same target is looked up instead of being sent again.
     */
    suspend fun submit(
        suffix: List<String>,
        body: JsonObject?,
        revision: String?,
        method: String,
        expectedAction: String
    ): OperationReceipt {
        if (state.value.demo)
            throw MobileApiException("requires_owner_action", 0)
        if (state.value.ownerCacheOnly)
            throw MobileApiException("owner_offline", 0)
        // The revision must be a decimal of up to 64 digits with no leading zero: "0" and "42"
        // pass, "007" fails.
        if (revision != null &&
            !Regex("^(0|[1-9][0-9]{0,63})\$")
                .matches(revision)
        )
            throw MobileApiException("invalid_input", 422)
        try {
            suffix.forEach(::checkId)
        } catch (_: IllegalArgumentException) {
            throw MobileApiException("invalid_input", 422)
        }
        val bodyText = body?.toString()
        // The body's size in bytes is capped by the smaller of 256 KiB and the owner's
        // `maxRequestBytes`. An owner limit of 100000 allows 100000 bytes; with no limit the cap
        // is 262144.
        if ((bodyText?.toByteArray()?.size
                ?: 0) > minOf(
                256L * 1024L,
                state.value.owner?.limits?.maxRequestBytes
                    ?: (256L * 1024L)
            )
        )
            throw MobileApiException(
                "payload_too_large",
                422
            )
        // For example, "createTurn" is checked against "CreateTurnInput", and any action outside
        // the five listed uses "ActionInput". A schema failure is always reported as
        // invalid_input.
        body?.let { value ->
            val schemaName =
                if (expectedAction in setOf(
                        "createConversation",
                        "patchConversation",
                        "createTurn",
                        "createSchedule",
                        "patchSchedule"
                    )
                ) "${expectedAction.replaceFirstChar { it.uppercase() }}Input"
                else "ActionInput"
            try {
                validateMobileSchema(
                    schemaName,
                    value
                )
            } catch (_: MobileApiException) {
                throw MobileApiException(
                    "invalid_input",
                    422
                )
            }
        }
        val owner = binding()
        val deviceId = credentials?.deviceId
            ?: throw MobileApiException(
                "credential_expired",
                401
            )
        // The epoch is stored with a new pending entry, so a later retry of that entry is refused
        // if the owner's epoch has changed since.
        val dataEpoch = state.value.owner!!.dataEpoch
        val fingerprint = JsonArray(
            listOf(
                owner.ownerId,
                owner.spaceId,
                deviceId,
                method,
                expectedAction
            ).map { JsonPrimitive(it) } +
                    suffix.map { JsonPrimitive(it) }
        ).toString()
        val cachedPending =
            pendingMutations[fingerprint]
        if (cachedPending != null && cachedPending.epoch != dataEpoch) throw MobileApiException(
            "reconciliation_required",
            409
        )
        if (cachedPending == null && pendingMutations.size >= 32) throw MobileApiException(
            "reconciliation_required",
            409
        )
        val pending = cachedPending ?: PendingMutation(
            MobileControlClient.newMutationId(),
            owner,
            deviceId,
            dataEpoch,
            suffix.toList(),
            bodyText?.let { json.parseToJsonElement(it).jsonObject },
            revision,
            method,
            expectedAction
        ).also { pendingMutations[fingerprint] = it }
        val mutationId = pending.key
        // A retry of a cached entry never resends. It only asks the service for the outcome of the
        // stored mutation id.
        val receipt = if (cachedPending != null) lookupMutation(pending) else try {
            val result = call {
                submitRequest(
                    owner,
                    suffix,
                    pending,
                    mutationId,
                    revision,
                    method
                )
            }
            validateMobileSchema("OperationReceipt", result)
            json.decodeFromJsonElement<OperationReceipt>(result)
        } catch (error: IOException) {
            // A definite rejection with one of these codes drops the entry, so the next submit
            // gets a new mutation id. Any other IOException leaves the outcome unknown, so the
            // stored mutation is looked up instead.
            if (error is MobileApiException) {
                if (error.code in setOf(
                        "revision_conflict",
                        "invalid_input",
                        "revision_required",
                        "scope_denied",
                        "resource_not_found",
                        "run_active",
                        "project_binding_conflict",
                        "unverified_policy",
                        "policy_revoked"
                    )
                ) pendingMutations.remove(fingerprint)
                throw error
            }
            lookupMutation(pending)
        }
        // The receipt must carry the same mutation id, device and action as the request, or it is
        // treated as belonging to another request.
        if (receipt.clientMutationId != mutationId ||
            receipt.deviceId != credentials?.deviceId ||
            receipt.action != expectedAction
        )
            throw MobileApiException(
                "protocol_incompatible",
                0
            )
        // For these two actions, `suffix[1]` is the id of the conversation or run, and the
        // receipt's resource must point back to it.
        if (expectedAction == "patchConversation" && (receipt.resourceRef?.type != "conversation" || receipt.resourceRef?.id != suffix[1])) throw MobileApiException(
            "protocol_incompatible",
            0
        )
        if (expectedAction == "cancelRun" && (receipt.resourceRef?.type != "run" || receipt.resourceRef?.id != suffix[1])) throw MobileApiException(
            "protocol_incompatible",
            0
        )
        // The receipt is put at the front of the list, and any older entry with the same
        // `operationId` is removed, so each operation appears once.
        mutable.update {
            it.copy(
                operations = listOf(receipt) +
                        it.operations.filterNot { operation -> operation.operationId == receipt.operationId }
            )
        }
        // Other statuses, including reconciliation_required, keep the entry, so a later call looks
        // it up again.
        if (receipt.status in setOf(
                "accepted",
                "applying",
                "applied",
                "rejected"
            )
        ) pendingMutations.remove(fingerprint)
        if (receipt.status == "rejected") throw MobileApiException(
            receipt.error?.code ?: "requires_owner_action",
            422,
            receipt.error?.requestId
        )
        if (receipt.status == "reconciliation_required") throw MobileApiException(
            "reconciliation_required",
            409
        )
        // The receipt settled the first submission, so it does not reflect a body or revision that
        // differs from the stored one.
        if (cachedPending != null && (pending.body != body || pending.revision != revision)) throw MobileApiException(
            "original_submission_resolved",
            409
        )
        return receipt
    }
}
