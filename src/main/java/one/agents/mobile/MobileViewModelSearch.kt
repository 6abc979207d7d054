/*
 * Searches schedules or conversations with the current selection, using sample data in demo mode
 * and otherwise fetching a page.
 */
package one.agents.mobile

internal suspend fun MobileViewModel.runSearch(query: String, schedules: Boolean) {
    // Counts code points, so 200 emoji pass despite a length of 400.
    require(query.codePointCount(0, query.length) <= 200)
    val selection = if (schedules) state.value.scheduleSelection else state.value.conversationSelection
    val safeQuery = query.ifBlank { "" }
    if (state.value.demo) {
        applySampleList(schedules, safeQuery, selection)
        return
    }
    requireListCapability(schedules)
    fetchListPagePreservingLastSuccess(schedules, safeQuery, selection)
}
