/*
 * Keeps the mobile screen's state in one MutableStateFlow and checks server data before merging it
 * into that state. Runs are merged by their event sequence and receipts by operation id. Locally
 * staged user messages are kept until a matching authoritative message appears. A failed event
 * read for a section goes into a per-section backoff map and writes an error into state, and
 * clearing the failure resets both. Protocol and permission violations are thrown as
 * MobileApiException rather than stored.
 */
package one.agents.mobile

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import java.math.BigInteger
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.Message
import one.agents.mobile.contract.OperationReceipt
import one.agents.mobile.contract.ResourceRef
import one.agents.mobile.contract.Run
import one.agents.mobile.net.MobileApiException

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    internal val mutable = MutableStateFlow(MobileState())
    val state: StateFlow<MobileState> = mutable.asStateFlow()
    /**
     * Keyed by section name. An entry exists only while that section's last event read failed and
     * a retry is scheduled.
     */
    private val eventReadRetries = mutableMapOf<String, EventReadRetry>()
    private var credentials: Credentials? = null
    private var receiptsDirty = false
    /**
     * Each dirty flag has a counter that only increases, so two markings can be told apart even
     * while the flag stays true.
     */
    private var receiptsDirtyRevision = 0L
    private var conversationSearchDirty = false
    private var conversationSearchDirtyRevision = 0L
    private var scheduleSearchDirty = false
    private var scheduleSearchDirtyRevision = 0L

    companion object {
        private fun applyOwnerEventIdentity(ref: ResourceRef, expectedType: String, expectedId: String) {
            // Any mismatch in type or id counts as a protocol break, with status 0.
            if (ref.type != expectedType || ref.id != expectedId) throw MobileApiException("protocol_incompatible", 0)
        }
    }

    // The owner space must grant the given scope.
    private fun applyOwnerEventPermitted(scope: String) {
        // With no owner loaded, the list is empty and every scope is denied with 403.
        val capabilities = state.value.owner?.capabilities ?: emptyList()
        if (!capabilities.contains(scope)) throw MobileApiException("scope_denied", 403)
    }

    /**
     * Sequences are decimal strings compared numerically, so "10" beats "9" even though it sorts
     * lower as text. A non-numeric string throws NumberFormatException.
     */
    private fun maxSequence(left: String, right: String): String =
        if (left.toBigInteger() > right.toBigInteger()) left else right

    /**
     * A list is restricted when a query is set or the selection differs from a default
     * MobileListSelection.
     */
    private fun conversationListRestricted(): Boolean = mutable.value.let {
        it.conversationQuery.isNotEmpty() ||
            it.conversationSelection != MobileListSelection()
    }

    private fun scheduleListRestricted(): Boolean = mutable.value.let {
        it.scheduleQuery.isNotEmpty() ||
            it.scheduleSelection != MobileListSelection()
    }

    /**
     * Replaces the row with the same runId and keeps the list sorted newest sequence first, with
     * ties ordered by runId. For example, if the stored row has seq 5 and the incoming row has seq
     * 5, the list comes back unchanged.
     */
    private fun mergeRun(rows: List<Run>, row: Run): List<Run> {
        val current = rows.firstOrNull { it.runId == row.runId }
        if (
            current != null &&
            (current.conversationId != row.conversationId || current.runtimeId != row.runtimeId)
        ) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        // Stale or equal sequences are ignored before the terminal-status check, so an old row
        // never triggers that error.
        if (current != null && current.lastRunEventSeq.toBigInteger() >= row.lastRunEventSeq.toBigInteger()) return rows
        // A run in a terminal status may not change its status any more.
        if (current?.status in setOf("succeeded", "failed", "cancelled", "timed_out") && row.status != current?.status) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        return (rows.filterNot { it.runId == row.runId } + row)
            .sortedWith(compareByDescending<Run> { it.lastRunEventSeq.toBigInteger() }.thenBy { it.runId })
    }

    private fun mergeReceipts(incoming: List<OperationReceipt>, current: List<OperationReceipt>): List<OperationReceipt> {
        // Incoming receipts must all belong to this device and carry unique operation ids.
        val identity = credentials?.deviceId
        // With no credentials the identity is null, so any incoming receipt with a non-null
        // deviceId is rejected.
        if (incoming.any { it.deviceId != identity } || incoming.distinctBy { it.operationId }.size != incoming.size) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        // An incoming receipt overrides a stored one with the same operationId. The result is
        // ordered by createdAt, newest first.
        return (incoming + current.filterNot { stored -> incoming.any { it.operationId == stored.operationId } })
            .sortedByDescending { it.createdAt }
    }

    internal fun stagePendingMessage(conversationId: String, text: String): PendingUserMessage {
        // The highest loaded messageSeq for this conversation, or "0" if there is none. Only later
        // messages can count as this message's echo.
        val afterSeq = mutable.value.messages
            .filter { it.conversationId == conversationId }
            .maxOfOrNull { it.messageSeq.toBigInteger() }
            ?.toString()
            ?: "0"
        val message = PendingUserMessage(UUID.randomUUID().toString(), conversationId, afterSeq, text, Instant.now().toString(), "sending")
        mutable.update { state ->
            state.copy(
                pendingMessages = state.pendingMessages
                    .plus(message),
            )
        }
        return message
    }

    /**
     * An unknown id leaves the list unchanged.
     */
    internal fun markPendingMessage(id: String, delivery: String) = mutable.update { state ->
        state.copy(
            pendingMessages = state.pendingMessages.map { message ->
                if (message.id == id) message.copy(delivery = delivery) else message
            },
        )
    }

    fun restorePendingMessage(id: String) {
        val message = mutable.value.pendingMessages.firstOrNull { it.id == id } ?: return
        // Only a failed message in the currently selected conversation can be restored. Its text
        // returns to the composer and it leaves the pending list.
        if (message.delivery != "failed") return
        if (mutable.value.selected?.id != message.conversationId) return
        mutable.update { state ->
            state.copy(
                composerText = message.text,
                pendingMessages = state.pendingMessages.filterNot { it.id == id },
            )
        }
    }

    // Drops pending messages that already appear among the authoritative messages.
    private fun reconcilePending(
        current: List<PendingUserMessage>,
        loaded: List<Message>,
    ): List<PendingUserMessage> = current.filterNot { pending ->
        loaded.any { message ->
            message.conversationId == pending.conversationId &&
                message.kind == "user" &&
                message.visibleToUser &&
                message.content == pending.text &&
                runCatching {
                    // If either sequence fails to parse, the pair counts as no match and the
                    // pending message stays. For example, with afterSeq "4", a visible user
                    // message with seq 5 and the same text removes it.
                    message.messageSeq.toBigInteger() > pending.afterMessageSeq.toBigInteger()
                }.getOrDefault(false)
        }
    }

    private fun markReceiptsDirty() {
        receiptsDirty = true
        receiptsDirtyRevision += 1
    }

    private fun markConversationSearchDirty() {
        // Marked dirty only while the list is filtered or a conversation retry is pending.
        // Otherwise the flag is cleared and the revision stays unchanged.
        val active = conversationListRestricted() ||
            eventReadRetries.containsKey("conversation")
        conversationSearchDirty = active
        if (active) conversationSearchDirtyRevision += 1
    }

    private fun markScheduleSearchDirty() {
        val active = scheduleListRestricted() ||
            eventReadRetries.containsKey("schedule")
        scheduleSearchDirty = active
        if (active) scheduleSearchDirtyRevision += 1
    }

    /**
     * Returns the later of the fallback and the section's scheduled retry time.
     */
    private fun nextEventReadRetryAt(section: String, fallback: Long): Long =
        maxOf(fallback, eventReadRetries[section]?.retryAtElapsedMs ?: fallback)

    private fun eventReadFailure(section: String, thrown: Exception): Long {
        val code = readErrorCode(thrown)
        // Authentication failures and these codes are rethrown, since retrying cannot help. No
        // backoff is recorded for them.
        val identity = authenticationFailure(thrown) || code in setOf(
            "protocol_incompatible",
            "payload_too_large",
            "scope_denied",
            "requires_owner_action",
        )
        if (identity) throw thrown
        val now = SystemClock.elapsedRealtime()
        // Exponential backoff, capped at 30 seconds.
        val failures = (eventReadRetries[section]?.failures ?: 0).plus(1).coerceAtMost(6)
        // Failures are capped at 6, giving delays of 1, 2, 4, 8 and 16 s. The sixth failure
        // computes 32 s, which is clamped to 30 s. For example, the third failure in a row gives
        // 1000 shl 2 = 4000 ms.
        val delayMs = (1_000L shl (failures - 1)).coerceAtMost(30_000L)
        val retryAt = now + delayMs
        eventReadRetries[section] = EventReadRetry(failures, retryAt)
        val requestId = (thrown as? MobileApiException)?.requestId
        mutable.update {
            // Only "operations" and "conversation" have their own error fields. Every other
            // section shares otherError.
            when (section) {
                "operations" -> it.copy(operationsError = code)
                "conversation" -> it.copy(conversationError = code)
                else -> it.copy(otherError = code)
            }.withFailure(section, code, requestId)
        }
        return retryAt
    }

    private fun clearEventReadFailure(section: String) {
        // Dropping the entry resets backoff, so the next failure waits 1 s again. The section's
        // failure trace is removed too.
        eventReadRetries.remove(section)
        mutable.update {
            when (section) {
                "operations" -> it.copy(operationsError = null, failureTraces = it.failureTraces - section)
                "conversation" -> it.copy(conversationError = null, failureTraces = it.failureTraces - section)
                else -> it.copy(otherError = null, failureTraces = it.failureTraces - section)
            }
        }
    }

}
