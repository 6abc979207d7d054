/*
 * Keeps the mobile screen state in one StateFlow and runs user actions through the action wrapper.
 * Opening an execution's conversation, searching and applying list filters all check the current
 * state before handing off to private loaders that write into the same flow. Detail loads carry
 * the version returned by beginDetail, which lets failures from an outdated navigation be told
 * apart by comparing it with navigationVersion. For list fetches, the grant revision and the owner
 * identity decide whether a failed fetch may put the previous list back. Sample lists are filtered
 * locally by selection and query.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.ScheduleExecution
import one.agents.mobile.contract.ScheduleSummary
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.OwnerBinding

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(MobileState())
    val state: StateFlow<MobileState> = mutable.asStateFlow()
    /**
     * Read before a list fetch and compared again after it fails; if it changed in between, the
     * previous list is not restored.
     */
    private var observedGrantRevision: String? = null
    /**
     * A detail load whose version no longer equals this value counts as superseded.
     */
    private var navigationVersion = 0

    fun openExecutionConversation(execution: ScheduleExecution) {
        action {
            // A missing viewed schedule gives resource_not_found (404), and so does an execution
            // that is not found under it.
            val schedule = state.value.viewedSchedule ?: throw MobileApiException("resource_not_found", 404)
            // The execution must match both its id and the viewed schedule's id, so an execution
            // from another schedule is rejected.
            val current = state.value.scheduleExecutions.firstOrNull {
                it.id == execution.id && it.scheduleId == schedule.id
            } ?: throw MobileApiException("resource_not_found", 404)
            // An execution without a conversation fails with requires_owner_action (409) before
            // any detail loading starts.
            val conversationId = current.conversationId
                ?: throw MobileApiException("requires_owner_action", 409)
            requireListCapability(false)
            // endDetail in the finally block runs on success, on failure and on cancellation,
            // always with this same version.
            val version = beginDetail(conversation = true)
            // Failures of a navigation that has since been superseded are dropped, unless authentication failed.
            try { loadConversationDetail(conversationId, version) }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) { if (version != navigationVersion && !authenticationFailure(error)) Unit else throw error }
            finally { endDetail(version) }
        }
    }
    fun search(query: String, schedules: Boolean) = action {
        runSearch(query, schedules, true)
    }
    fun selectListFilters(selection: MobileListSelection, schedules: Boolean, onApplied: () -> Unit = {}) = action {
        runSelectListFilters(selection, schedules, true, onApplied)
    }
    /**
     * These lists are the only source for applySampleList.
     */
    private var sampleConversations: List<Conversation> = emptyList()
    private var sampleSchedules: List<ScheduleSummary> = emptyList()

    private suspend fun fetchListPagePreservingLastSuccess(
        schedules: Boolean,
        query: String,
        selection: MobileListSelection
    ) {
        // The snapshot is taken before any update, so a restore brings back the list as it was
        // before this fetch.
        val snapshot = state.value
        val owner = snapshot.owner ?: throw MobileApiException("owner_offline", 0)
        val binding = OwnerBinding(owner.ownerId, owner.spaceId)
        val grant = observedGrantRevision
        // When a cached page was restored, the list is not cleared and nothing is restored on
        // failure.
        val hadCache = restoreCachedListPage(schedules, query, selection)
        // Without a cache, the list and cursor are cleared but the new query and selection are
        // stored right away.
        if (!hadCache) mutable.update {
            if (schedules) it.copy(
                schedules = emptyList(),
                scheduleCursor = null,
                scheduleQuery = query,
                scheduleSelection = selection
            ) else it.copy(
                conversations = emptyList(),
                conversationCursor = null,
                conversationQuery = query,
                conversationSelection = selection
            )
        }
        // Cancellation is rethrown untouched and never triggers a restore.
        try { fetchAndApplyListPage(schedules, query, selection) } catch (error: CancellationException) { throw error }
        catch (error: Exception) {
            // Put the last successful list back only while the owner, space, data epoch and grant are unchanged.
            if (!hadCache) mutable.update {
                // For example, if owner A in space S with epoch 3 moves to epoch 4 during the
                // fetch, sameIdentity is false and the cleared list stays.
                val sameIdentity = it.owner?.ownerId == binding.ownerId &&
                    it.owner?.spaceId == binding.spaceId && it.owner?.dataEpoch == owner.dataEpoch &&
                    observedGrantRevision == grant
                if (!sameIdentity) it else if (schedules) it.copy(
                    schedules = snapshot.schedules,
                    scheduleCursor = snapshot.scheduleCursor,
                    scheduleCacheStale = snapshot.scheduleCacheStale,
                    scheduleError = snapshot.scheduleError,
                    scheduleQuery = snapshot.scheduleQuery,
                    scheduleSelection = snapshot.scheduleSelection
                ) else it.copy(
                    conversations = snapshot.conversations,
                    conversationCursor = snapshot.conversationCursor,
                    conversationCacheStale = snapshot.conversationCacheStale,
                    conversationError = snapshot.conversationError,
                    conversationQuery = snapshot.conversationQuery,
                    conversationSelection = snapshot.conversationSelection
                )
            }
            // The error is rethrown after any restore, so callers still see the failure.
            throw error
        }
    }

    private fun applySampleList(schedules: Boolean, query: String, selection: MobileListSelection) {
        // The query is trimmed and matched ignoring case, so " Daily " matches "daily report" when
        // the selection matches. Cursors are left unchanged.
        mutable.update { if (schedules) it.copy(
            schedules = sampleSchedules.filter { schedule ->
                selection.matches(schedule) &&
                    schedule.name.contains(query.trim(), ignoreCase = true)
            },
            scheduleQuery = query,
            scheduleSelection = selection
        ) else it.copy(
            conversations = sampleConversations.filter { conversation ->
                selection.matches(conversation) &&
                    conversation.title.contains(query.trim(), ignoreCase = true)
            },
            conversationQuery = query,
            conversationSelection = selection
        ) }
    }
}
