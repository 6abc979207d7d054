/*
 * Validates a new filter selection for the schedule or conversation list, applies it, then calls
 * onApplied. Demo mode uses sample data. Owner-cache-only mode restores a cached page or filters
 * the broadest cached page (else the loaded items). Otherwise a fresh page is fetched. onApplied
 * is skipped if validation or the fetch throws.
 */
package one.agents.mobile

import kotlinx.coroutines.flow.update
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.checkId

internal suspend fun MobileViewModel.applyListFilters(
    schedules: Boolean,
    selection: MobileListSelection,
    onApplied: () -> Unit,
) {
    // Allowed states differ per list, so "active" fails for schedules.
    require(selection.state in if (schedules) {
        setOf("all", "enabled", "paused", "running", "blocked")
    } else {
        setOf("all", "active", "attention", "idle")
    })
    // Schedules can never be filtered to archived.
    require(!schedules || !selection.archived)
    selection.projectId?.let { projectId ->
        checkId(projectId)
        // The project id must be well formed and already loaded, else a 409 requires_owner_action
        // error is thrown.
        if (state.value.projects.none { it.id == projectId }) {
            throw MobileApiException("requires_owner_action", 409)
        }
    }
    val query = if (schedules) state.value.scheduleQuery else state.value.conversationQuery
    if (state.value.demo) {
        applySampleList(schedules, query, selection)
        onApplied()
        return
    }
    if (state.value.ownerCacheOnly) {
        requireListCapability(schedules)
        val restored = restoreCachedListPage(schedules, query, selection)
        if (!restored) {
            // No cached page: filter the broadest cached page, or the loaded items if none is cached.
            restoreCachedListPage(schedules, query, MobileListSelection(archived = selection.archived))
            mutable.update { current ->
                if (schedules) {
                    current.copy(
                        scheduleQuery = query,
                        scheduleSelection = selection,
                        schedules = current.schedules.filter(selection::matches),
                    )
                } else {
                    current.copy(
                        conversationQuery = query,
                        conversationSelection = selection,
                        conversations = current.conversations.filter(selection::matches),
                    )
                }
            }
        }
        onApplied()
        return
    }
    requireListCapability(schedules)
    fetchListPagePreservingLastSuccess(schedules, query, selection)
    onApplied()
}
