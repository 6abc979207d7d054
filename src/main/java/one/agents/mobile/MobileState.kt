/*
 * Holds the mobile app's whole screen state as one immutable value. This covers pairing and device
 * labels, the chosen owner space, the conversation and schedule lists with their cursors, queries,
 * selections and cache flags, open detail views, runs and failure traces. Every field is a val, so
 * a change means building a new instance, for example with the generated copy, rather than
 * altering this one.
 */
package one.agents.mobile

import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.ExecutionPolicy
import one.agents.mobile.contract.Message
import one.agents.mobile.contract.OperationReceipt
import one.agents.mobile.contract.OwnerSpace
import one.agents.mobile.contract.PairingClaim
import one.agents.mobile.contract.Project
import one.agents.mobile.contract.Run
import one.agents.mobile.contract.Runtime
import one.agents.mobile.contract.Schedule
import one.agents.mobile.contract.ScheduleExecution
import one.agents.mobile.contract.SchedulePreview
import one.agents.mobile.contract.ScheduleSummary

/**
 * Every parameter has a default, so MobileState() is a valid starting value: not busy, no error,
 * no owner, empty lists and map, language "en" and appearance "system". As a data class, its
 * equality compares every field, and list and map fields compare by content. So two separately
 * built states with equal lists and values are equal. Cursors, snapshot revisions and errors start
 * as null, while the draft and query text fields start as empty strings.
 */
data class MobileState(
    val deviceLabel: String = "",
    val computerLabel: String = "",
    val language: String = "en",
    val appearance: String = "system",
    val busy: Boolean = false,
    val error: String? = null,
    val owner: OwnerSpace? = null,
    val owners: List<OwnerSpace> = emptyList(),
    val conversations: List<Conversation> = emptyList(),
    val schedules: List<ScheduleSummary> = emptyList(),
    val runtimes: List<Runtime> = emptyList(),
    val policies: List<ExecutionPolicy> = emptyList(),
    val messages: List<Message> = emptyList(),
    val selected: Conversation? = null,
    val composerDraft: String = "",
    val creation: PendingConversationCreation? = null,
    val creationVisible: Boolean = false,
    val pendingMessages: List<PendingUserMessage> = emptyList(),
    val operations: List<OperationReceipt> = emptyList(),
    val operationsError: String? = null,
    val claim: PairingClaim? = null,
    val demo: Boolean = false,
    val paired: Boolean = false,
    val selectedSchedule: Schedule? = null,
    val preview: SchedulePreview? = null,
    val conversationCursor: String? = null,
    val scheduleCursor: String? = null,
    val conversationError: String? = null,
    val scheduleError: String? = null,
    val conversationQuery: String = "",
    val scheduleQuery: String = "",
    val conversationSelection: MobileListSelection = MobileListSelection(),
    val scheduleSelection: MobileListSelection = MobileListSelection(),
    val conversationCacheStale: Boolean = false,
    val scheduleCacheStale: Boolean = false,
    val cacheNotice: String? = null,
    val ownerDataRefreshing: Boolean = false,
    val ownerCacheOnly: Boolean = false,
    val projects: List<Project> = emptyList(),
    val projectError: String? = null,
    val viewedSchedule: Schedule? = null,
    val scheduleExecutions: List<ScheduleExecution> = emptyList(),
    val historyCursor: String? = null,
    val historySnapshotRevision: String? = null,
    val historyError: String? = null,
    val openingDetail: Boolean = false,
    val hasOlderMessages: Boolean = false,
    val messageCursor: String? = null,
    val messageSnapshotRevision: String? = null,
    val messageError: String? = null,
    val readError: String? = null,
    val syncError: String? = null,
    val runs: List<Run> = emptyList(),
    val runError: String? = null,
    val failureTraces: Map<String, FailureTrace> = emptyMap(),
)
