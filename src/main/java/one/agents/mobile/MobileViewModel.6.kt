/*
 * Keeps the mobile screen state in a single state flow and folds pushed owner events into it. Each
 * event is first checked against the current owner, the granted scopes and the resource identity;
 * then the copy of state is rewritten in one atomic update. Events that would leave the loaded
 * pages inconsistent throw MobileApiException, either "cursor_expired" (410) to ask the caller for
 * a full resync or "protocol_incompatible" (0) for malformed or mismatched events. The navigation
 * counter, the avatar cache and the observed grant revision sit outside the flow and are changed
 * alongside it.
 */
package one.agents.mobile

import android.app.Application
import android.util.LruCache
import androidx.lifecycle.AndroidViewModel
import java.math.BigInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.Message
import one.agents.mobile.contract.OwnerSpace
import one.agents.mobile.contract.PermissionChange
import one.agents.mobile.contract.ResourceRef
import one.agents.mobile.contract.Run
import one.agents.mobile.contract.Schedule
import one.agents.mobile.contract.ScheduleExecution
import one.agents.mobile.contract.ScheduleSummary
import one.agents.mobile.contract.validateMobileSchema
import one.agents.mobile.net.MobileApiException

class MobileViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * Bumped whenever the open conversation or viewed schedule is removed or conversation reading
     * is no longer granted, so observers can tell that the current screen went away.
     */
    internal var navigationVersion: Int = 0
    /**
     * Its deviceId must equal the one named in a permission.changed event; while this is null, any
     * event naming a device is rejected.
     */
    private var credentials: Credentials? = null

    /**
     * With ignoreUnknownKeys off, any field the contract classes do not declare makes decoding
     * throw, so unexpected server payloads fail loudly instead of being silently dropped.
     */
    internal val json = Json {
        ignoreUnknownKeys = false
        explicitNulls = false
        classDiscriminator = "type"
    }
    /**
     * All writes go through update on this flow, so each event's change is applied atomically
     * against the latest state; an exception thrown inside an update lambda leaves the state
     * untouched.
     */
    internal val mutable = MutableStateFlow(MobileState())
    val state: StateFlow<MobileState> = mutable

    /**
     * No sizeOf override, so the limit counts entries, not bytes; the whole cache is emptied
     * whenever a newer permission grant is applied.
     */
    private val avatarCache = object : LruCache<String, ByteArray>(MAX_AVATAR_MEMORY_ENTRIES) {}
    /**
     * Highest grant revision already applied; null means none yet, so the first permission change
     * is always taken.
     */
    private var observedGrantRevision: String? = null

    /**
     * Applies one owner event to the state in place. Throws [MobileApiException] when the event
     * does not match the current owner or cannot be applied without a full resync.
     */
    internal fun applyOwnerEvent(event: JsonObject) {
        // The payload, resourceRef and type keys are required; a missing key fails on the !!
        // before any state is read.
        val payload = event["payload"]!!.jsonObject
        val ref = json.decodeFromJsonElement<ResourceRef>(event["resourceRef"]!!)
        when (event["type"]!!.jsonPrimitive.content) {
            "owner.status" -> {
                val owner = json.decodeFromJsonElement<OwnerSpace>(payload)
                applyOwnerEventIdentity(ref, "owner", owner.ownerId)
                // A status for a different owner or space is not recoverable by resync.
                if (owner.ownerId != state.value.owner?.ownerId || owner.spaceId != state.value.owner?.spaceId) {
                    throw MobileApiException("protocol_incompatible", 0)
                }
                // Capabilities are compared as sets, so reordering or duplicates alone do not
                // force a resync, while a new data epoch or an added or removed capability does.
                if (owner.dataEpoch != state.value.owner?.dataEpoch ||
                    owner.capabilities.toSet() != state.value.owner?.capabilities?.toSet()
                ) {
                    throw MobileApiException("cursor_expired", 410)
                }
                mutable.update { current -> current.copy(owner = owner) }
                return
            }
            "resource.deleted" -> {
                val kind = payload["kind"]!!.jsonPrimitive.content
                val id = payload["id"]!!.jsonPrimitive.content
                applyOwnerEventPermitted(
                    this,
                    if (kind !in setOf("schedule", "schedule_execution")) "conversation:read" else "schedule:read",
                )
                // The identity check runs against the owning resource: deleting message m7 of
                // conversation c1 gives parent c1 and is checked as conversation c1.
                val parent = when (kind) {
                    "message" -> payload["conversationId"]!!.jsonPrimitive.content
                    "schedule_execution" -> payload["scheduleId"]!!.jsonPrimitive.content
                    else -> id
                }
                applyOwnerEventIdentity(
                    ref,
                    when {
                        kind == "run" -> "run"
                        kind in setOf("schedule", "schedule_execution") -> "schedule"
                        else -> "conversation"
                    },
                    parent,
                )
                // Removing a message from the open conversation is not patched locally; the loaded
                // page is discarded through a resync instead.
                if (kind == "message" && state.value.selected?.id == parent) {
                    throw MobileApiException("cursor_expired", 410)
                }
                // Navigation side effects happen before the state update, so observers of the
                // counter see it change no later than the emptied selection.
                if (kind == "conversation" && state.value.selected?.id == id) {
                    resetReadObservation()
                    navigationVersion++
                } else if (kind == "schedule" && state.value.viewedSchedule?.id == id) {
                    resetReadObservation()
                    navigationVersion++
                }
                // The else branch handles schedule_execution and any unrecognised kind, removing
                // only an execution whose scheduleId is the parent and whose id matches.
                mutable.update { current ->
                    when (kind) {
                        "schedule" -> current.copy(
                            schedules = current.schedules.filter { it.id != id },
                            viewedSchedule = current.viewedSchedule?.takeIf { it.id != id },
                            scheduleExecutions =
                                if (current.viewedSchedule?.id == id) emptyList() else current.scheduleExecutions,
                            deleteConfirmationOpen = false,
                        )
                        "run" -> current.copy(
                            runs = current.runs.filter { it.runId != id },
                        )
                        "conversation" -> current.copy(
                            conversations = current.conversations.filter { it.id != id },
                            selected = current.selected?.takeIf { it.id != id },
                            messages = if (current.selected?.id == id) emptyList() else current.messages,
                            runs = current.runs.filter { it.conversationId != id },
                            deleteConfirmationOpen = false,
                        )
                        "message" -> current.copy(
                            messages =
                                if (current.selected?.id == parent) {
                                    current.messages.filter { it.id != id }
                                } else {
                                    current.messages
                                },
                        )
                        else -> current.copy(
                            scheduleExecutions = current.scheduleExecutions.filter {
                                // Both keys must match, so an execution id reused under another
                                // schedule survives.
                                !(it.scheduleId == parent && it.id == id)
                            },
                        )
                    }
                }
                // Both search indexes are marked dirty for every deletion, whatever its kind.
                markConversationSearchDirty()
                markScheduleSearchDirty()
                return
            }
            "artifact.created" -> throw MobileApiException("cursor_expired", 410)
            "conversation.updated" -> {
                applyOwnerEventPermitted(this, "conversation:read")
                val row = json.decodeFromJsonElement<Conversation>(payload)
                applyOwnerEventIdentity(ref, "conversation", row.id)
                // The payload revision must be the exact string carried on the envelope; no
                // numeric normalisation is applied here.
                if (row.revision != event["resourceRevision"]!!.jsonPrimitive.content) {
                    throw MobileApiException("protocol_incompatible", 0)
                }
                mutable.update { current ->
                    val existing = current.conversations.firstOrNull { it.id == row.id }
                    var selected = current.selected
                    // Revisions are compared as BigInteger, not as strings: "10" beats "9"
                    // numerically although it sorts before it lexically. Equal revisions still
                    // replace, so a replayed event is harmless.
                    val newer = existing == null || BigInteger(row.revision) >= BigInteger(existing.revision)
                    // The list is only patched when no search query is active; with a query the
                    // displayed results are left alone. A row that no longer matches
                    // conversationSelection is dropped, and the order is pinned first, then latest
                    // activity, then id.
                    val conversations =
                        if (current.conversationQuery.isEmpty() && newer) {
                            (
                                current.conversations.filter { it.id != row.id } +
                                    if (current.conversationSelection.matches(row)) listOf(row) else emptyList()
                                ).sortedWith(
                                compareByDescending<Conversation> { it.pinned }
                                    .thenByDescending { it.lastActivityAt }
                                    .thenBy { it.id },
                            )
                        } else {
                            current.conversations
                        }
                    if (selected != null && selected.id == row.id &&
                        BigInteger(row.revision) >= BigInteger(selected.revision)
                    ) {
                        // The selected copy is replaced, but its read marker goes through
                        // maxSequence with the value already held rather than taking the server's
                        // alone.
                        selected = row.copy(
                            lastReadMessageSeq = maxSequence(row.lastReadMessageSeq, selected.lastReadMessageSeq),
                        )
                    }
                    current.copy(conversations = conversations, selected = selected)
                }
                markConversationSearchDirty()
                return
            }
            "message.upsert" -> {
                applyOwnerEventPermitted(this, "conversation:read")
                val row = json.decodeFromJsonElement<Message>(payload)
                applyOwnerEventIdentity(ref, "conversation", row.conversationId)
                if (row.messageRevision != event["resourceRevision"]!!.jsonPrimitive.content) {
                    throw MobileApiException("protocol_incompatible", 0)
                }
                // loaded.first() is the lowest sequence because messages are always kept sorted
                // ascending. Example: with seqs 20 to 30 loaded, an unseen seq 15 forces a resync,
                // while seq 35 is simply added.
                val loaded = state.value.messages
                // A message older than the loaded page that is not already on it means the page is stale.
                if (state.value.selected?.id == row.conversationId && loaded.isNotEmpty() &&
                    loaded.none { it.messageSeq == row.messageSeq } &&
                    BigInteger(row.messageSeq) < BigInteger(loaded.first().messageSeq)
                ) {
                    throw MobileApiException("cursor_expired", 410)
                }
                mutable.update { current ->
                    val pending = reconcilePending(current.pendingMessages, listOf(row))
                    if (current.selected?.id == row.conversationId) {
                        val existing = current.messages.firstOrNull {
                            // A message is matched by sequence or by id; both must then agree, so
                            // an existing seq 5 with id "a" against an incoming seq 6 with id "a"
                            // is rejected.
                            it.messageSeq == row.messageSeq || (row.id != null && it.id == row.id)
                        }
                        if (existing != null && (existing.messageSeq != row.messageSeq || existing.id != row.id)) {
                            throw MobileApiException("protocol_incompatible", 0)
                        }
                        // An incoming revision lower than the stored one is ignored for the
                        // message list, though pending reconciliation still takes effect.
                        if (existing?.messageRevision != null &&
                            BigInteger(existing.messageRevision!!) > BigInteger(row.messageRevision!!)
                        ) {
                            return@update current.copy(pendingMessages = pending)
                        }
                        current.copy(
                            messages = (current.messages.filter { it.messageSeq != row.messageSeq } + row)
                                .sortedBy { BigInteger(it.messageSeq) },
                            pendingMessages = pending,
                        )
                    } else {
                        current.copy(pendingMessages = pending)
                    }
                }
                markConversationSearchDirty()
                return
            }
            "schedule.updated" -> {
                applyOwnerEventPermitted(this, "schedule:read")
                val row = json.decodeFromJsonElement<Schedule>(payload)
                applyOwnerEventIdentity(ref, "schedule", row.id)
                if (row.revision != event["resourceRevision"]!!.jsonPrimitive.content) {
                    throw MobileApiException("protocol_incompatible", 0)
                }
                // The same payload is decoded a second time as a summary for the list, while the
                // full row is kept for the viewed schedule.
                val summary = json.decodeFromJsonElement<ScheduleSummary>(payload)
                mutable.update { current ->
                    val existing = current.schedules.firstOrNull { it.id == row.id }
                    val newer = existing == null || BigInteger(row.revision) >= BigInteger(existing.revision)
                    // Patched only without an active schedule query; rows failing
                    // scheduleSelection are removed and the list is ordered by name.
                    val schedules =
                        if (current.scheduleQuery.isEmpty() && newer) {
                            (
                                current.schedules.filter { it.id != row.id } +
                                    if (current.scheduleSelection.matches(summary)) listOf(summary) else emptyList()
                                ).sortedBy { it.name }
                        } else {
                            current.schedules
                        }
                    val viewed = current.viewedSchedule
                    // The viewed schedule is replaced only by an equal or higher revision of the
                    // same id.
                    val schedule =
                        if (viewed != null && viewed.id == row.id &&
                            BigInteger(row.revision) >= BigInteger(viewed.revision)
                        ) {
                            row
                        } else {
                            viewed
                        }
                    current.copy(schedules = schedules, viewedSchedule = schedule)
                }
                markScheduleSearchDirty()
                return
            }
            "schedule.execution.updated" -> {
                // Executions carry no revision check; one is stored only while its schedule is
                // viewed, replacing any entry with the same id, newest scheduledFor first and id
                // breaking ties.
                applyOwnerEventPermitted(this, "schedule:read")
                val row = json.decodeFromJsonElement<ScheduleExecution>(payload)
                applyOwnerEventIdentity(ref, "schedule", row.scheduleId)
                mutable.update { current ->
                    if (current.viewedSchedule?.id == row.scheduleId) {
                        current.copy(
                            scheduleExecutions = (current.scheduleExecutions.filter { it.id != row.id } + row)
                                .sortedWith(compareByDescending<ScheduleExecution> { it.scheduledFor }.thenBy { it.id }),
                        )
                    } else {
                        current
                    }
                }
                return
            }
            "run.updated" -> {
                applyOwnerEventPermitted(this, "conversation:read")
                validateMobileSchema("Run", payload)
                val row = json.decodeFromJsonElement<Run>(payload)
                applyOwnerEventIdentity(ref, "run", row.runId)
                // The envelope's runId and runEventSeq must equal the run's own id and last event
                // sequence.
                if (event["runId"]?.jsonPrimitive?.content != row.runId ||
                    event["runEventSeq"]?.jsonPrimitive?.content != row.lastRunEventSeq
                ) {
                    throw MobileApiException("protocol_incompatible", 0)
                }
                mutable.update { current ->
                    val runs = mergeRun(current.runs, row)
                    // A fresh run update for the open conversation clears a temporary sync error.
                    val recovered = runs !== current.runs &&
                        row.conversationId == current.selected?.id &&
                        current.runError == "sync_temporarily_unavailable"
                    current.copy(
                        runs = runs,
                        runError = if (recovered) null else current.runError,
                        failureTraces = if (recovered) current.failureTraces - "run" else current.failureTraces,
                    )
                }
                // Receipts are marked dirty after every run update, whether or not the list
                // changed.
                markReceiptsDirty()
                return
            }
            "permission.changed" -> {
                val change = json.decodeFromJsonElement<PermissionChange>(payload)
                if (change.deviceId != credentials?.deviceId) {
                    throw MobileApiException("protocol_incompatible", 0)
                }
                if (change.revoked) {
                    // Revocation is reported before the grant revision is considered, so even a
                    // stale revoking event ends the session.
                    throw MobileApiException("revoked", 403)
                }
                // Grants only move forward: with "7" observed, a change at "7" or "5" returns
                // without touching state, and "8" is applied.
                if (observedGrantRevision != null &&
                    BigInteger(change.grantRevision) <= BigInteger(observedGrantRevision!!)
                ) {
                    return
                }
                observedGrantRevision = change.grantRevision
                avatarCache.evictAll()
                // Applying a grant needs a loaded owner; the !! throws otherwise.
                val owner = state.value.owner!!
                // New scopes can only narrow capabilities: holding conversation:read and
                // schedule:read, a grant of schedule:read alone leaves only schedule:read, so
                // every conversation field is cleared below.
                val allowed = owner.capabilities.intersect(change.scopes.toSet()).toList()
                if (!allowed.contains("conversation:read")) {
                    resetReadObservation()
                    navigationVersion++
                }
                // State is trimmed to the granted scopes, then a full resync is forced.
                mutable.update { current ->
                    current.copy(
                        owner = current.owner!!.copy(capabilities = allowed),
                        conversations = if (allowed.contains("conversation:read")) current.conversations else emptyList(),
                        schedules = if (allowed.contains("schedule:read")) current.schedules else emptyList(),
                        conversationSearchResults = emptyList(),
                        messages = if (allowed.contains("conversation:read")) current.messages else emptyList(),
                        selected = if (allowed.contains("conversation:read")) current.selected else null,
                        composerDraft = if (allowed.contains("conversation:read")) current.composerDraft else "",
                        pendingMessages =
                            if (allowed.contains("conversation:read")) current.pendingMessages else emptyList(),
                        scheduleSearchResults = emptyList(),
                        viewedSchedule = if (allowed.contains("schedule:read")) current.viewedSchedule else null,
                        scheduleExecutions =
                            if (allowed.contains("schedule:read")) current.scheduleExecutions else emptyList(),
                        runs =
                            if (allowed.contains("conversation:read")) {
                                // Runs stay visible but their capabilities are cut down to read
                                // only.
                                current.runs.map { run -> run.copy(capabilities = listOf("read")) }
                            } else {
                                emptyList()
                            },
                    )
                }
                // Even after trimming, the event always ends in a resync so that lists are
                // reloaded under the new scopes.
                throw MobileApiException("cursor_expired", 410)
            }
        }
        // Reached only by event types the when does not name, since every handled branch returns
        // or throws.
        throw MobileApiException("protocol_incompatible", 0)
    }
}
