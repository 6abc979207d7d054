/*
 * Rebuilds the mobile UI state from the server and holds it in a single MutableStateFlow that the
 * UI reads through state. recoverEventSnapshot reads a bootstrap, pages through a snapshot and
 * checks every reply for consistency, throwing MobileApiException("protocol_incompatible", 0) on
 * any mismatch. It then merges the result into state, keeping the open conversation and schedule
 * views when the snapshot still contains them. observationVersion is rechecked after each
 * suspension so a superseded recovery returns without writing, and navigationVersion is bumped
 * whenever the open views are dropped so that pending detail reads discard their results.
 */
package one.agents.mobile

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import java.math.BigInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import one.agents.mobile.contract.Bootstrap
import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.MessagePage
import one.agents.mobile.contract.OperationReceipt
import one.agents.mobile.contract.Run
import one.agents.mobile.contract.Schedule
import one.agents.mobile.contract.ScheduleExecutionPage
import one.agents.mobile.contract.ScheduleSummary
import one.agents.mobile.contract.Snapshot
import one.agents.mobile.contract.validateMobileSchema
import one.agents.mobile.net.EventCursor
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.OwnerBinding

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    val mutable = MutableStateFlow(MobileState())
    val state = mutable.asStateFlow()

    private lateinit var client: MobileControlClient
    private var credentials: Credentials? = null
    /**
     * With ignoreUnknownKeys off, decoding fails on any field that the target contract type does
     * not declare.
     */
    private val json = Json { ignoreUnknownKeys = false }

    /**
     * observationVersion is captured by a recovery and compared after waits, and navigationVersion
     * is compared before and after the detail reads; a mismatch on either one makes the pending
     * write a no-op.
     */
    private var observationVersion = 0
    private var navigationVersion = 0
    /**
     * This holds the last grant revision that was accepted. It is parsed as a BigInteger, so
     * arbitrarily long decimal revisions compare numerically, and a non-numeric value throws
     * NumberFormatException.
     */
    private var observedGrantRevision: String? = null
    private var previewCandidate: JsonObject? = null

    private var eventCursor: EventCursor? = null
    private var eventAnchor: String? = null
    private var recoverEvents = false
    private var receiptsDirty = false
    /**
     * Each of the *DirtyRevision counters only ever increases, so a later change can be told apart
     * from an earlier one even when the boolean flag has the same value.
     */
    private var receiptsDirtyRevision = 0L
    private var lastReceiptRefreshAt = 0L
    private var conversationSearchDirty = false
    private var conversationSearchDirtyRevision = 0L
    private var scheduleSearchDirty = false
    private var scheduleSearchDirtyRevision = 0L

    /**
     * The version argument is the observationVersion that was current when this recovery started.
     * Any request or validation failure propagates to the caller, leaving state and the event
     * fields untouched.
     */
    private suspend fun recoverEventSnapshot(api: MobileControlClient, b: OwnerBinding, version: Int) {
        val bootstrapValue = call { api.bootstrap(b) }
        validateMobileSchema("Bootstrap", bootstrapValue)
        val bootstrap = json.decodeFromJsonElement(Bootstrap.serializer(), bootstrapValue)
        // The bootstrap must match the binding's owner and space and agree with itself on the
        // epoch. The protocol must be 1.x with no leading zero: "mobile-control/1.12" passes,
        // while "mobile-control/1.01" and "mobile-control/2.0" are rejected.
        if (bootstrap.ownerSpace.ownerId != b.ownerId || bootstrap.ownerSpace.spaceId != b.spaceId ||
            bootstrap.dataEpoch != bootstrap.ownerSpace.dataEpoch ||
            !Regex("^mobile-control/1\\.(0|[1-9][0-9]*)$").matches(bootstrap.protocolVersion))
            throw MobileApiException("protocol_incompatible", 0)
        // Refuse a grant revision older than the one already observed.
        observedGrantRevision?.let { if (BigInteger(bootstrap.grantRevision) < BigInteger(it)) throw MobileApiException("protocol_incompatible", 0) }
        // Only capabilities granted both globally and for the owner space are kept, in bootstrap
        // order. For example, [a, b, c] intersected with [b, c, d] gives [b, c].
        val capabilities = bootstrap.capabilities.intersect(bootstrap.ownerSpace.capabilities.toSet()).toList()
        var cursor: String? = null
        var anchor: String? = null
        var snapshotRevision: String? = null
        val conversations = mutableListOf<Conversation>()
        val schedules = mutableListOf<Schedule>()
        val runs = mutableListOf<Run>()
        val seen = mutableSetOf<String>()
        // Pages are fetched until nextCursor is null. The first page fixes the snapshot cursor and
        // revision that every later page must repeat.
        do {
            val raw = call { api.snapshot(b, cursor) }
            validateMobileSchema("Snapshot", raw)
            val snapshot = json.decodeFromJsonElement(Snapshot.serializer(), raw)
            // Every page after the first must belong to the same snapshot.
            if (snapshot.dataEpoch != bootstrap.dataEpoch || anchor != null &&
                (snapshot.snapshotCursor != anchor || snapshot.snapshotRevision != snapshotRevision))
                throw MobileApiException("protocol_incompatible", 0)
            val count = snapshot.conversations.size + snapshot.schedules.size + snapshot.runs.size
            // Each page carries 1 to 100 items. An empty page is allowed only as the last one, so
            // a snapshot with no items at all is valid.
            if (count > 100 || count == 0 && snapshot.nextCursor != null) throw MobileApiException("protocol_incompatible", 0)
            anchor = snapshot.snapshotCursor
            snapshotRevision = snapshot.snapshotRevision
            conversations += snapshot.conversations
            schedules += snapshot.schedules
            runs += snapshot.runs
            cursor = snapshot.nextCursor
            // A cursor that was already returned is rejected, so a cycle of cursors cannot keep
            // this loop running forever.
            if (cursor != null && !seen.add(cursor)) throw MobileApiException("protocol_incompatible", 0)
        } while (cursor != null)
        // Ids must be unique across all pages combined. Data is rejected if it needs a read
        // capability that the intersected set lacks.
        if (conversations.distinctBy { it.id }.size != conversations.size ||
            schedules.distinctBy { it.id }.size != schedules.size ||
            runs.distinctBy { it.runId }.size != runs.size ||
            !capabilities.contains("conversation:read") && (conversations.isNotEmpty() || runs.isNotEmpty()) ||
            !capabilities.contains("schedule:read") && schedules.isNotEmpty())
            throw MobileApiException("protocol_incompatible", 0)
        // This waits until no busy operation is running, then drops the result if a newer recovery
        // has started.
        state.first { !it.busy }
        if (version != observationVersion) return
        // The epoch also counts as changed when no owner is loaded yet, because null never equals
        // the bootstrap epoch.
        val epochChanged = bootstrap.dataEpoch != state.value.owner?.dataEpoch
        if (epochChanged) { resetReadObservation(); navigationVersion++; previewCandidate = null }
        val selectedId = state.value.selected?.id
        val viewedScheduleId = state.value.viewedSchedule?.id
        val selectedVersion = navigationVersion
        // Open views are resolved against the fresh snapshot, so a surviving selection is replaced
        // by its current copy.
        val selected = selectedId?.let { id -> conversations.firstOrNull { it.id == id } }
        val viewed = viewedScheduleId?.let { id -> schedules.firstOrNull { it.id == id } }
        // Drop the open detail views that the snapshot no longer contains.
        if (selectedId != null && selected == null || viewedScheduleId != null && viewed == null) {
            resetReadObservation(); navigationVersion++
        }
        mutable.update { current ->
            val conversationSelection = if (epochChanged) MobileListSelection() else current.conversationSelection
            val scheduleSelection = if (epochChanged) MobileListSelection() else current.scheduleSelection
            current.copy(
                owner = bootstrap.ownerSpace.copy(capabilities = capabilities),
                conversations = when {
                    !capabilities.contains("conversation:read") -> emptyList()
                    // With no search query, the filtered snapshot replaces the list. While a query
                    // is active the old search results are kept, unless the epoch changed, and the
                    // search is marked dirty further below.
                    current.conversationQuery.isEmpty() -> conversations.filter { conversationSelection.matches(it) }
                    epochChanged -> emptyList()
                    else -> current.conversations
                },
                schedules = when {
                    !capabilities.contains("schedule:read") -> emptyList()
                    // A Schedule is converted to a ScheduleSummary by encoding and then decoding
                    // it. Because unknown keys are refused, this succeeds only while every
                    // Schedule field also exists in ScheduleSummary.
                    current.scheduleQuery.isEmpty() -> schedules.map {
                        json.decodeFromJsonElement(ScheduleSummary.serializer(), json.encodeToJsonElement(Schedule.serializer(), it))
                    }.filter { scheduleSelection.matches(it) }
                    epochChanged -> emptyList()
                    else -> current.schedules
                },
                messages = if (selected != null && !epochChanged) current.messages else emptyList(),
                selected = selected,
                selectedSchedule = if (epochChanged) null else current.selectedSchedule,
                preview = if (epochChanged) null else current.preview,
                conversationSearchError = null,
                scheduleSearchError = null,
                conversationError = if (capabilities.contains("conversation:read")) null else "requires_owner_action",
                scheduleError = if (capabilities.contains("schedule:read")) null else "requires_owner_action",
                conversationSelection = conversationSelection,
                scheduleSelection = scheduleSelection,
                projects = emptyList(),
                viewedSchedule = viewed,
                scheduleExecutions = if (viewed != null && !epochChanged) current.scheduleExecutions else emptyList(),
                historyCursor = if (viewed != null && !epochChanged) current.historyCursor else null,
                historySnapshotRevision = if (viewed != null && !epochChanged) current.historySnapshotRevision else null,
                hasOlderMessages = selected != null && !epochChanged && current.hasOlderMessages,
                messageCursor = if (selected != null && !epochChanged) current.messageCursor else null,
                messageSnapshotRevision = if (selected != null && !epochChanged) current.messageSnapshotRevision else null,
                runs = runs,
                runError = null,
                failureTraces = if (epochChanged) emptyMap() else current.failureTraces - setOf("conversation", "schedule", "run"),
            )
        }
        // Messages are reloaded only if the selection survived and no navigation happened between
        // the capture of selectedVersion and this call.
        if (selectedId != null && selected != null && selectedVersion == navigationVersion) {
            val raw = call { api.messages(b, selectedId) }
            validateMobileSchema("MessagePage", raw)
            val page = json.decodeFromJsonElement(MessagePage.serializer(), raw)
            validateMessagePage(selectedId, page)
            // Both counters are rechecked because the user may have navigated, or a new recovery
            // may have begun, while the request was suspended.
            if (version == observationVersion && selectedVersion == navigationVersion) {
                mutable.update {
                    it.copy(messages = page.items, hasOlderMessages = page.hasMoreBefore, messageCursor = page.snapshotCursor,
                        messageSnapshotRevision = page.snapshotRevision, messageError = null)
                }
            }
        }
        if (viewedScheduleId != null && viewed != null && selectedVersion == navigationVersion) {
            val raw = call { api.scheduleExecutions(b, viewedScheduleId) }
            validateMobileSchema("ScheduleExecutionPage", raw)
            val page = json.decodeFromJsonElement(ScheduleExecutionPage.serializer(), raw)
            // Every execution must belong to the viewed schedule, and execution ids must be
            // unique.
            if (page.items.any { it.scheduleId != viewedScheduleId } || page.items.distinctBy { it.id }.size != page.items.size)
                throw MobileApiException("protocol_incompatible", 0)
            if (version == observationVersion && selectedVersion == navigationVersion) {
                mutable.update {
                    it.copy(scheduleExecutions = page.items, historyCursor = page.nextCursor,
                        historySnapshotRevision = page.snapshotRevision, historyError = null)
                }
            }
        }
        val runtimes = readRuntimes(api, b)
        // When readSection yields null, its callback has already stored projectError and a failure
        // trace, and that error is kept in the final update below.
        val projects = readSection({ code, requestId ->
            mutable.update { it.copy(projectError = code).withFailure("project", code, requestId) }
        }) { readProjects(api, b) }
        // Policies are fetched only when some write capability is held; otherwise the list is
        // empty.
        val policies = if (capabilities.any {
                setOf("conversation:create", "conversation:advance", "schedule:manage", "schedule:trigger").contains(it)
            }) readPolicies(api, b) else emptyList()
        val receipts = readEventPages(api, b, "operations", "OperationReceiptPage").map { json.decodeFromJsonElement(OperationReceipt.serializer(), it) }
        state.first { !it.busy }
        if (version != observationVersion) return
        // Every receipt must carry this device's id and a distinct operationId. If credentials are
        // null, any receipt fails the check.
        if (receipts.any { it.deviceId != credentials?.deviceId } || receipts.distinctBy { it.operationId }.size != receipts.size) throw MobileApiException("protocol_incompatible", 0)
        mutable.update { current ->
            current.copy(runtimes = runtimes, policies = policies,
                operations = mergeReceipts(receipts, if (epochChanged) emptyList() else current.operations),
                operationError = null,
                projects = projects ?: emptyList(),
                projectError = if (projects != null) null else current.projectError,
                runtimeError = null,
                failureTraces = current.failureTraces - "operations")
        }
        // A restricted list that is readable is flagged for a fresh search, and its revision
        // counter is bumped so a search already in flight can be recognised as stale.
        conversationSearchDirty = conversationListRestricted() && capabilities.contains("conversation:read")
        scheduleSearchDirty = scheduleListRestricted() && capabilities.contains("schedule:read")
        if (conversationSearchDirty) conversationSearchDirtyRevision++
        if (scheduleSearchDirty) scheduleSearchDirtyRevision++
        lastReceiptRefreshAt = SystemClock.elapsedRealtime()
        // Event reading restarts at the new epoch, anchored to the snapshot cursor of this
        // recovery.
        eventCursor = EventCursor(bootstrap.dataEpoch); eventAnchor = anchor; recoverEvents = false
        // The grant floor is raised only after the whole recovery has succeeded, so a failed pass
        // never tightens the revision check.
        observedGrantRevision = bootstrap.grantRevision
        receiptsDirty = false; receiptsDirtyRevision++
    }
}
