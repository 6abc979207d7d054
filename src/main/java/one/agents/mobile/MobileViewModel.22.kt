/*
 * Holds the screen state for opening a schedule, refreshing it and paging its history, and
 * publishes every change through one StateFlow. Opening a schedule tries the cached detail first:
 * a miss loads the detail and its first history page, and a hit starts a background read that
 * refreshes it. Each detail load captures a version and compares it with navigationVersion after
 * suspending, so results and most failures of a navigation the user has left are dropped.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import one.agents.mobile.contract.Schedule
import one.agents.mobile.contract.ScheduleSummary
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Null until assigned; every read below dereferences it with !! and throws while it is unset.
     */
    internal var client: MobileControlClient? = null

    internal val json = Json {
        // With explicitNulls off, null properties are omitted when encoding and absent nullable
        // fields decode to null.
        explicitNulls = false
        serializersModule = jsonSchema
    }
    /**
     * The only writable state; changes go through update so writes from concurrent coroutines are
     * not lost.
     */
    internal val mutable = MutableStateFlow(
        MobileState(cachedEventLimit = MobileCacheBounds.INITIAL_EVENT_LIMIT),
    )
    val state: StateFlow<MobileState> = mutable

    // Detail loads compare the version they captured with this one to drop stale results.
    internal var navigationVersion = 0
    /**
     * In this file it is only assigned, by the background refresh that openSchedule starts on a
     * cache hit.
     */
    private var detailRefreshJob: Job? = null

    fun openSchedule(schedule: ScheduleSummary) = action {
        requireListCapability(schedules = true)
        val version = beginDetail()
        try {
            // Cache first: a miss loads the detail from the owner, a hit refreshes it in the
            // background unless the owner is only available from the cache.
            if (!restoreCachedScheduleDetail(schedule.id, version)) {
                loadScheduleDetail(schedule.id, version)
            } else if (!state.value.ownerCacheOnly) {
                // The refresh keeps the captured version, so its handlers can tell whether this
                // schedule is still the current navigation.
                detailRefreshJob = viewModelScope.launch {
                    runCatching {
                        call { client!!.read(binding(), listOf("schedules", schedule.id)) }
                    }.onSuccess { value ->
                        decodeAndCacheScheduleRefresh(schedule.id, version, value)
                    }.onFailure { throwable ->
                        if (version == navigationVersion && throwable !is CancellationException) {
                            publishOpenScheduleOfflineState(version)
                        }
                    }
                }
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            // Failures of a stale navigation are dropped, except authentication failures.
            if (version != navigationVersion && !authenticationFailure(throwable)) {
                // A newer navigation has replaced this one.
            } else {
                throw throwable
            }
        } finally {
            // Runs with the same version on every path: success, a dropped stale failure, or a
            // rethrown one.
            endDetail(version)
        }
    }

    // Reloads the detail of the schedule currently on screen.
    fun refreshViewedSchedule() = action {
        // With no schedule on screen, nothing is loaded.
        val id = state.value.viewedSchedule?.id ?: return@action
        requireListCapability(schedules = true)
        val version = beginDetail()
        try {
            loadScheduleDetail(id, version)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            if (version != navigationVersion && !authenticationFailure(throwable)) {
                // A newer navigation has replaced this one.
            } else {
                throw throwable
            }
        } finally {
            endDetail(version)
        }
    }

    internal suspend fun loadScheduleDetail(id: String, version: Int) {
        // With the owner only cached, no request is made and the failure carries code
        // owner_offline.
        if (state.value.ownerCacheOnly) throw MobileApiException("owner_offline", 0)
        val detailRaw = call {
            client!!.read(binding(), listOf("schedules", id))
        }
        // Decoding comes before the version check, so malformed data throws even for a stale load;
        // the callers then drop that failure unless it is an authentication failure.
        val detail = json.decodeFromJsonElement(Schedule.serializer(), detailRaw)
        // The result is dropped when the user navigated elsewhere meanwhile.
        if (version != navigationVersion) return
        // A response for another id is reported as a protocol mismatch rather than shown.
        if (detail.id != id) throw MobileApiException("protocol_incompatible", 0)
        persistScheduleDetail(id, detailRaw, detail)
        // Show the new detail with its history reset; the first page is loaded below.
        mutable.update {
            // Activity and workstation views are cleared so only the schedule detail is on screen.
            val idleState = it.copy(viewedActivity = emptyList(), viewedWorkstation = null)
            idleState.copy(
                viewedSchedule = detail,
                scheduleHistory = emptyList(),
                historyCursor = null,
                historyRequestId = null,
                errorCode = null,
                historyLoading = false,
            )
        }
        // A null cursor marks the first page, so its history replaces the list.
        loadScheduleHistory(id, cursor = null, version)
    }

    // Loads the next page of the viewed schedule's history.
    fun moreScheduleHistory() = action {
        val id = state.value.viewedSchedule?.id ?: return@action
        // A null cursor ends paging: nothing is loaded.
        val cursor = state.value.historyCursor ?: return@action
        requireListCapability(schedules = true)
        // Uses the current version, so a page that arrives after the user navigates away is
        // dropped.
        loadScheduleHistory(id, cursor, navigationVersion)
    }

    private suspend fun loadScheduleHistory(id: String, cursor: String?, version: Int) {
        var replace = cursor == null
        readSection(onError = { code, requestId ->
            // Only a failure for the schedule still on screen is shown.
            if (version == navigationVersion && state.value.viewedSchedule?.id == id) {
                mutable.update {
                    it.copy(errorCode = code).withFailure("history", code, requestId)
                }
            }
        }) {
            val page = loadScheduleHistoryPage(id, cursor) ?: return@readSection
            if (version != navigationVersion) return@readSection
            mutable.update {
                // A cursor that no longer matches the visible one restarts the list.
                if (it.historyCursor != cursor) replace = true
                // Example: with cursor c1 still visible and two items shown, a three-item page
                // gives five items; if the visible cursor had become c2, the list is just the
                // three new items.
                val history = if (replace) page.history else it.scheduleHistory + page.history
                it.copy(scheduleHistory = history, historyCursor = page.nextCursor)
            }
        }
    }

}
