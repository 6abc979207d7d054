/*
 * Holds the mobile screen's state in a StateFlow and refreshes the owner's schedule and
 * conversation lists. A list refresh reads one page through readSection. It drops the page if the
 * owner binding or data epoch changed during the read, or if the user has since moved to another
 * query or selection. Otherwise it applies the page, persists it and clears the searching flag.
 * Read and apply failures both become per-section error codes through withFailure.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.OwnerBinding

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var client: MobileControlClient
    private val mutable = MutableStateFlow(MobileState())
    /**
     * Set when a transient read failure hits the schedule feed. The revision counts each such
     * marking, so repeated failures are told apart even while the flag stays true.
     */
    private var scheduleSearchDirty = false
    private var scheduleSearchDirtyRevision: Long = 0
    private var conversationSearchDirty = false
    private var conversationSearchDirtyRevision: Long = 0

    val state: StateFlow<MobileState> = mutable

    /**
     * Returns null and does nothing when no owner is bound; otherwise loadOwner runs inside
     * action.
     */
    fun refresh() =
        state.value.owner?.let { ownerSpace ->
            action {
                loadOwner(ownerSpace)
            }
        }

    private suspend fun refreshOwnerList(
        schedules: Boolean,
        query: String,
        selection: MobileListSelection,
        api: MobileControlClient,
        owner: OwnerBinding,
        dataEpoch: String,
    ) {
        // The first lambda gets the error code and request id of a failed read. A null page ends
        // the refresh here.
        val page =
            readSection(
                { code, requestId ->
                    // Transient read failures are recorded and leave the feed marked for a later
                    // search refresh.
                    if (ownerMatches(owner, dataEpoch) &&
                        code in setOf(
                            "rate_limited",
                            "snapshot_changed",
                            "sync_temporarily_unavailable",
                            "owner_offline",
                            "owner_unavailable",
                            "request_failed",
                        )
                    ) {
                        val scope = if (schedules) "schedule" else "conversation"
                        eventReadFailure(
                            section = scope,
                            failure =
                                MobileApiException(
                                    code,
                                    if (code == "rate_limited") 429 else 503,
                                    requestId,
                                ),
                        )
                        if (schedules) {
                            scheduleSearchDirty = true
                            scheduleSearchDirtyRevision += 1
                        } else {
                            conversationSearchDirty = true
                            conversationSearchDirtyRevision += 1
                        }
                    }
                    // Checked apart from the transient test so that non-transient failures for the
                    // current owner still show as errors.
                    if (ownerMatches(owner, dataEpoch)) {
                        mutable.update {
                            if (schedules) {
                                withFailure(it.copy(scheduleError = code), "schedule", code, requestId)
                            } else {
                                withFailure(
                                    it.copy(conversationError = code),
                                    "conversation",
                                    code,
                                    requestId,
                                )
                            }
                        }
                    }
                },
            ) {
                listPage(schedules, query, selection = selection, client = api, binding = owner)
            } ?: return
        // The binding may change while the suspended read runs; a page for an old owner or epoch
        // is thrown away.
        if (!ownerMatches(owner, dataEpoch)) return
        val current = state.value
        // Guards against a slow response to an older search overwriting newer results or a
        // different selection.
        val currentFeedMatches =
            if (schedules) {
                current.scheduleQuery == query && current.scheduleSelection == selection
            } else {
                current.conversationQuery == query &&
                    current.conversationSelection == selection
            }
        if (!currentFeedMatches) return

        try {
            applyListPage(schedules, page, query, selection)
            val persisted = persistListPage(schedules, page, query, selection)
            mutable.update { current ->
                var updated =
                    if (schedules) {
                        current.copy(scheduleSearching = false)
                    } else {
                        current.copy(conversationSearching = false)
                    }
                // A false persist result leaves any earlier snapshotWriteError in place; only a
                // successful write clears it.
                if (persisted) {
                    updated = updated.copy(snapshotWriteError = null)
                }
                updated
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutable.update {
                // The request id is kept only when the error is a MobileApiException; otherwise it
                // is null.
                val code = errorCode(error)
                if (schedules) {
                    withFailure(
                        it.copy(scheduleError = code),
                        "schedule",
                        code,
                        (error as? MobileApiException)?.requestId,
                    )
                } else {
                    withFailure(
                        it.copy(conversationError = code),
                        "conversation",
                        code,
                        (error as? MobileApiException)?.requestId,
                    )
                }
            }
        }
    }

}
