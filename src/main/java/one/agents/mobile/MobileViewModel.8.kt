/*
 * Keeps the mobile client's list views current by re-reading operation receipts, conversation
 * pages and schedule pages that were marked dirty. Each kind has a dirty flag and a revision
 * counter, which lets a fetch tell whether the list was marked dirty again while it ran. Results
 * go into a shared MutableStateFlow through compare-and-set loops. Per-kind retry times come from
 * the event-read helpers. An observation version lets any stale pass give up.
 */
package one.agents.mobile

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import one.agents.mobile.contract.ConversationPage
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.OperationReceipt
import one.agents.mobile.contract.ScheduleSummaryPage
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.OwnerBinding

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    private var lastReceiptRefreshAt: Long = 0
    /**
     * Set while operation receipts need to be re-read. It is cleared only after a successful read
     * whose revision still matches receiptsDirtyRevision.
     */
    private var receiptsDirty: Boolean = false
    private var receiptsDirtyRevision: Long = 0
    private var conversationSearchDirty: Boolean = false
    private var conversationSearchDirtyRevision: Long = 0
    private var scheduleSearchDirty: Boolean = false
    private var scheduleSearchDirtyRevision: Long = 0
    /**
     * Smallest gap between two successful receipt reads. It is added to lastReceiptRefreshAt to
     * throttle the next read.
     */
    private var receiptRefreshIntervalMs: Long = 0
    private var credentials: Credentials? = null
    private lateinit var client: MobileControlClient
    /**
     * Compared with the version a refresh pass was started with. After each network read, a
     * mismatch makes the pass return null and drop its results.
     */
    private var observationVersion: Int = 0
    private lateinit var state: StateFlow<MobileState>
    private lateinit var mutable: MutableStateFlow<MobileState>
    private lateinit var json: Json
    /**
     * Keyed by "operations", "conversation" and "schedule". A key that is present keeps a list
     * search refreshing even when that list is not restricted.
     */
    private lateinit var eventReadRetries: Map<String, EventReadRetry>

    // Re-reads operation receipts, conversations and schedules that are marked dirty and records
    // failures. Returns the earliest time another refresh is due, or null when none is due or the
    // observation changed meanwhile.
    private suspend fun refreshEventSearches(
        api: MobileControlClient,
        b: OwnerBinding,
        version: Int,
    ): Long? {
        var nextAt: Long? = null
        // Keeps the earliest requested time. For example, calls with 500, then 300, then 800 leave
        // nextAt at 300.
        fun refreshAt(at: Long) {
            nextAt = nextAt?.let { minOf(it, at) } ?: at
        }

        val now = SystemClock.elapsedRealtime()
        if (receiptsDirty) {
            // The read waits for both the throttle and any retry backoff. For example,
            // lastReceiptRefreshAt 10000, an interval of 5000 and a retry time of 12000 give a
            // retryAt of 15000, so at now 13000 the read is only scheduled.
            val retryAt = maxOf(lastReceiptRefreshAt + receiptRefreshIntervalMs, nextEventReadRetryAt("operations", now))
            if (now < retryAt) {
                refreshAt(retryAt)
            } else {
                // The revision is captured before fetching so a later comparison can detect a
                // re-mark that happened during the read.
                val requestedRevision = receiptsDirtyRevision
                try {
                    val rows = readEventPages(api, b, "operations", "OperationReceiptPage")
                        .map { json.decodeFromJsonElement<OperationReceipt>(it) }
                    if (version != observationVersion) return null
                    // Each row's deviceId must equal credentials?.deviceId, and no operationId may
                    // repeat. Otherwise the page is treated as a protocol_incompatible failure and
                    // goes through the retry path.
                    if (rows.any { it.deviceId != credentials?.deviceId } || rows.distinctBy { it.operationId }.size != rows.size)
                        throw MobileApiException("protocol_incompatible", 0)
                    // The loop retries until no other writer replaced the state between the read
                    // and the write, so concurrent updates are not overwritten.
                    while (true) {
                        val current = mutable.value
                        val next = current.copy(
                            operations = mergeReceipts(rows, current.operations),
                            operationsError = null,
                            failureTraces = current.failureTraces - "operations",
                        )
                        if (mutable.compareAndSet(current, next)) break
                    }
                    clearEventReadFailure("operations")
                    lastReceiptRefreshAt = SystemClock.elapsedRealtime()
                    // If the list was re-marked while fetching, the flag stays set and another
                    // read is scheduled one interval after this one.
                    if (requestedRevision == receiptsDirtyRevision) receiptsDirty = false
                    else refreshAt(lastReceiptRefreshAt + receiptRefreshIntervalMs)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown rather than recorded as a read failure.
                    throw error
                } catch (error: Exception) {
                    // The value returned for the failure is used as the time of the next attempt.
                    refreshAt(eventReadFailure("operations", error))
                }
            }
        }
        if (conversationSearchDirty) {
            val query = state.value.conversationQuery
            val selection = state.value.conversationSelection
            // When the conversation list is not restricted and no retry is pending, the flag is
            // cleared without any network read.
            if (!conversationListRestricted() && "conversation" !in eventReadRetries) {
                conversationSearchDirty = false
            } else {
            val requestedRevision = conversationSearchDirtyRevision
            val retryNow = SystemClock.elapsedRealtime()
            val retryAt = nextEventReadRetryAt("conversation", retryNow)
            if (retryNow < retryAt) {
                refreshAt(retryAt)
            } else {
            try {
                val page = json.decodeFromJsonElement<ConversationPage>(
                    listPage(false, query, selection = selection, client = api, binding = b)
                )
                if (version != observationVersion) return null
                // The user changed the query or selection during the fetch. The page is discarded,
                // the flag stays set and an immediate refresh is requested.
                if (state.value.conversationQuery != query || state.value.conversationSelection != selection) {
                    refreshAt(SystemClock.elapsedRealtime())
                } else {
                // The decoded page is encoded back to JSON because applyListPage and
                // persistListPage take a JSON element. The false argument selects the conversation
                // list.
                applyListPage(false, json.encodeToJsonElement(ConversationPage.serializer(), page), query, selection)
                persistListPage(false, json.encodeToJsonElement(ConversationPage.serializer(), page), query, selection)
                // The version is checked again after applying and persisting, before the pending
                // flag is cleared.
                if (version != observationVersion) return null
                while (true) {
                    val current = mutable.value
                    val next = current.copy(conversationSearchPending = false)
                    if (mutable.compareAndSet(current, next)) break
                }
                clearEventReadFailure("conversation")
                if (requestedRevision == conversationSearchDirtyRevision) {
                    conversationSearchDirty = false
                } else {
                    refreshAt(SystemClock.elapsedRealtime())
                }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                refreshAt(eventReadFailure("conversation", error))
            }
            }
            }
        }
        if (scheduleSearchDirty) {
            val query = state.value.scheduleQuery
            val selection = state.value.scheduleSelection
            // This mirrors the conversation branch, with true selecting the schedule list in
            // listPage, applyListPage and persistListPage.
            if (!scheduleListRestricted() && "schedule" !in eventReadRetries) {
                scheduleSearchDirty = false
            } else {
            val requestedRevision = scheduleSearchDirtyRevision
            val retryNow = SystemClock.elapsedRealtime()
            val retryAt = nextEventReadRetryAt("schedule", retryNow)
            if (retryNow < retryAt) {
                refreshAt(retryAt)
            } else {
            try {
                val page = json.decodeFromJsonElement<ScheduleSummaryPage>(
                    listPage(true, query, selection = selection, client = api, binding = b)
                )
                if (version != observationVersion) return null
                // A stale schedule query or selection discards the page and asks for an immediate
                // refresh.
                if (state.value.scheduleQuery != query || state.value.scheduleSelection != selection) {
                    refreshAt(SystemClock.elapsedRealtime())
                } else {
                applyListPage(true, json.encodeToJsonElement(ScheduleSummaryPage.serializer(), page), query, selection)
                persistListPage(true, json.encodeToJsonElement(ScheduleSummaryPage.serializer(), page), query, selection)
                if (version != observationVersion) return null
                while (true) {
                    val current = mutable.value
                    val next = current.copy(scheduleSearchPending = false)
                    if (mutable.compareAndSet(current, next)) break
                }
                clearEventReadFailure("schedule")
                if (requestedRevision == scheduleSearchDirtyRevision) scheduleSearchDirty = false
                else refreshAt(SystemClock.elapsedRealtime())
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                refreshAt(eventReadFailure("schedule", error))
            }
            }
            }
        }
        // The result is null when nothing was scheduled, and otherwise the earliest due time in
        // elapsedRealtime milliseconds.
        return nextAt
    }
}
