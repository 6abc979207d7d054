/*
 * Holds the mobile screen's state in one flow and fills it from the server. Run status for the
 * selected conversation is read page by page from snapshots, operation receipts are read and
 * merged at most once per interval, and message pages are checked before use. Any page that breaks
 * the expected shape raises protocol_incompatible, so partial data is never stored. Loads write
 * their result only while the navigation version and selected conversation still match the values
 * the load began with, so a late reply for a screen the user has left is dropped.
 */
package one.agents.mobile

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import java.math.BigInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import one.agents.mobile.contract.MessagePage
import one.agents.mobile.contract.OperationReceipt
import one.agents.mobile.contract.Run
import one.agents.mobile.contract.Snapshot
import one.agents.mobile.contract.validateMobileSchema
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient

// This file shows part 20 of 30 of the MobileViewModel class. This part handles loading
// conversation runs and snapshots, refreshing run status and operation receipts, and
// validating message pages. The members it uses, declared in other parts:
//   private fun mergeReceipts(rows: List<OperationReceipt>, current: List<OperationReceipt>): List<OperationReceipt>
//   private suspend fun readEventPages(api: MobileControlClient, b: OwnerBinding, name: String, schema: String): List<JsonElement>
//   fun binding(): OwnerBinding
//   suspend fun <T> call(block: () -> T): T
//   private suspend fun <T> readSection(onError: (String, String) -> Unit, block: suspend () -> T): T
//   fun action(z: Boolean = false, function: suspend () -> Unit)
//   fun requireListCapability(schedules: Boolean)
class MobileViewModel(application: Application) : AndroidViewModel(application) {
    internal var client: MobileControlClient? = null
    val state: StateFlow<MobileState> get() = mutable
    /**
     * Exposed read-only through state; all writes go through update.
     */
    internal val mutable = MutableStateFlow(MobileState())
    /**
     * Limit on conversations plus runs plus schedules in a single snapshot page.
     */
    private val maxSnapshotItems = 100
    private val receiptRefreshIntervalMs: Long
    /**
     * Set only after a refresh succeeds, so a failed read does not start the wait.
     */
    private var lastReceiptRefreshAt = 0L
    private var navigationVersion = 0
    internal val json: Json = Json { ignoreUnknownKeys = true }

    /**
     * The error handler also checks version and selection, so a failure for a conversation the
     * user has left is not shown.
     */
    private suspend fun loadConversationRuns(id: String, version: Int) = readSection({ c, r -> if (version == navigationVersion && state.value.selected?.id == id) mutable.update { withFailure(it.copy(lastErrorCode = c), "run", c, r) } }) {
        // Every page must carry the dataEpoch the owner had when the load started. seen collects
        // the cursors already followed.
        val out = mutableListOf<Run>(); var cur: String? = null; var anchor: String? = null; var rev: String? = null; val seen = hashSetOf<String>(); val epoch = state.value.owner?.dataEpoch
        var page = call { client!!.read(binding(), listOf("snapshots"), mapOf("conversationId" to id) + (cur?.let { mapOf("cursor" to it) } ?: emptyMap())) }
        while (true) {
            validateMobileSchema("Snapshot", page); val snap = json.decodeFromJsonElement<Snapshot>(page); val visible = snap.conversations.size + snap.runs.size + snap.schedules.size
            // Rejects a page from another epoch, an oversized page, and an empty page that still
            // has a nextCursor. It also rejects any later page whose snapshotCursor or revision
            // differs from the first page's, so runs from different snapshots are never mixed.
            if (snap.dataEpoch != epoch || visible > maxSnapshotItems || (visible == 0 && snap.nextCursor != null) || (anchor != null && (snap.snapshotCursor != anchor || snap.snapshotRevision != rev))) throw MobileApiException("protocol_incompatible", 0)
            if (snap.runs.any { it.conversationId != id }) throw MobileApiException("protocol_incompatible", 0)
            // A cursor that comes back a second time would loop forever, so it is rejected.
            anchor = snap.snapshotCursor; rev = snap.snapshotRevision; out += snap.runs; cur = snap.nextCursor; if (cur != null && !seen.add(cur)) throw MobileApiException("protocol_incompatible", 0); if (cur == null) break
            page = call { client!!.read(binding(), listOf("snapshots"), mapOf("conversationId" to id) + (cur?.let { mapOf("cursor" to it) } ?: emptyMap())) }
        }
        // The same runId on two pages is rejected.
        if (out.distinctBy { it.runId }.size != out.size) throw MobileApiException("protocol_incompatible", 0)
        // Replaces only this conversation's runs and keeps runs of other conversations.
        if (version == navigationVersion && state.value.selected?.id == id) mutable.update { it.copy(runs = it.runs.filterNot { r -> r.conversationId == id } + out, lastErrorCode = null) }
    }

    fun refreshRunStatus() = action {
        val id = state.value.selected?.id ?: return@action
        requireListCapability(schedules = false)
        // Passes the current version, so navigating away during the load discards its result.
        loadConversationRuns(id, navigationVersion)
    }

    fun refreshOperations() = action {
        val now = SystemClock.elapsedRealtime()
        // Calls made within receiptRefreshIntervalMs of the last successful refresh return without
        // reading.
        if (now - lastReceiptRefreshAt < receiptRefreshIntervalMs) return@action
        val rows = readEventPages(client!!, binding(), "operations", "OperationReceiptPage").map { json.decodeFromJsonElement<OperationReceipt>(it) }
        // On success, clears the operations error and the operations failure trace.
        mutable.update { current -> current.copy(operations = mergeReceipts(rows, current.operations), operationsError = null, failureTraces = current.failureTraces - "operations") }
        lastReceiptRefreshAt = SystemClock.elapsedRealtime()
    }

    /** Validates the server cursor, ascending unique event order, and same-conversation scope. */
    internal fun validateMessagePage(id: String, page: MessagePage) {
        // Revisions and sequence numbers must be decimal strings of up to 64 digits with no
        // leading zero, for example 0 or 42 but not 007. They are compared as BigInteger, so 9
        // before 10 counts as ascending even though string order would fail. hasMoreBefore on an
        // empty page is rejected, and items without an id are left out of the duplicate check.
        val valid = page.snapshotCursor.isNotBlank() && page.snapshotCursor.length <= 4096 &&
            page.snapshotRevision.matches(Regex("^(0|[1-9][0-9]{0,63})$")) &&
            page.items.size <= 100 && (!page.hasMoreBefore || page.items.isNotEmpty()) &&
            page.items.all { it.conversationId == id && it.messageSeq.matches(Regex("^(0|[1-9][0-9]{0,63})$")) } &&
            page.items.zipWithNext { a, b -> BigInteger(a.messageSeq) < BigInteger(b.messageSeq) }.all { it } &&
            page.items.mapNotNull { it.id }.let { ids -> ids.distinct().size == ids.size }
        if (!valid) throw MobileApiException("protocol_incompatible", 0)
    }
}
