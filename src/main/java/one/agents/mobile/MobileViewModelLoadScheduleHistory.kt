/*
 * Fetches one page of a schedule's execution history and merges it into view-model state. It
 * appends the page, or replaces the list when the shared replace flag is set. The version argument
 * must match navigationVersion at each state write, so stale responses are dropped.
 */
package one.agents.mobile

import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref
import one.agents.mobile.contract.ScheduleExecutionPage
import one.agents.mobile.net.MobileApiException

internal suspend fun MobileViewModel.refreshScheduleHistory(
    id: String,
    cursor: String?,
    version: Int,
    replace: Ref.BooleanRef,
) {
    val response = try {
        loadSchedulePage(id, cursor)
    } catch (error: MobileApiException) {
        // Only a 410 cursor_expired error on a paged request is recovered; a failure on the first
        // page always propagates.
        if (cursor == null || error.code != "cursor_expired" || error.status != 410) {
            throw error
        }
        // An expired cursor restarts the history from the first page.
        replace.element = true
        if (version == navigationVersion) mutable.update { it.copy(historyCursor = null) }
        loadSchedulePage(id, null)
    }
    // Skips the write if navigation moved on or another schedule is now shown.
    if (version != navigationVersion || state.value.viewedSchedule?.id != id) return
    val items = if (replace.element) response.items
    else state.value.scheduleExecutions + response.items
    // Commits only a page whose items all belong to this schedule, whose merged list has unique
    // ids and, when appending, whose snapshot revision is unchanged.
    if (
        response.items.all { it.scheduleId == id } &&
        items.map { it.id }.distinct().size == items.size &&
        (replace.element || response.snapshotRevision == state.value.historySnapshotRevision)
    ) {
        mutable.update {
            it.copy(
                scheduleExecutions = items,
                historyCursor = response.nextCursor,
                historySnapshotRevision = response.snapshotRevision,
                historyError = null,
            )
        }
        return
    }
    throw MobileApiException("protocol_incompatible", 0)
}

internal suspend fun MobileViewModel.loadSchedulePage(id: String, cursor: String?) = json.decodeFromJsonElement(
    ScheduleExecutionPage.serializer(),
    call {
        client!!.read(
            binding(),
            listOf("schedules", id, "executions"),
            cursor?.let { mapOf("cursor" to it) }.orEmpty(),
        )
    },
)
