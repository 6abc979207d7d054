/*
 * Holds the mobile screen state in one StateFlow and changes it only through copy updates.
 * Requests capture navigationVersion when they start, and back() raises it, so results and errors
 * from a screen the user has left can be recognised and dropped. Read acknowledgements merge the
 * wanted targets into desiredRead and run at most one readJob at a time, with a snapshot of
 * version, generation, binding and client taken at launch.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigInteger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import one.agents.mobile.contract.Message
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient

class MobileViewModel(application: Application) : AndroidViewModel(application) {

    private val mutable = MutableStateFlow(MobileState())
    val state: StateFlow<MobileState> = mutable
    private var client: MobileControlClient? = null
    private var generation = 0
    /**
     * Raised on each back(); a request whose captured value no longer matches belongs to a screen
     * that has been left.
     */
    private var navigationVersion = 0
    private var openingConversation = false
    private var readJob: Job? = null
    /**
     * Highest sequence waiting to be acknowledged; it only grows while requests are pending.
     */
    private var desiredRead: String? = null
    /**
     * Targets at or below this are skipped; retryRead clears it so the same target can be sent
     * again.
     */
    private var attemptedRead: String? = null

    fun refreshConversation() = action {
        val selected = state.value.selected ?: return@action
        val id = selected.id ?: return@action
        if (state.value.demo) return@action
        val version = beginDetail(true)
        try {
            loadConversationDetail(id, version)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Failures of a request that navigation has already left behind are dropped,
            // unless they mean the session is no longer authenticated.
            if (version == navigationVersion || authenticationFailure(cause)) throw cause
        } finally {
            endDetail(version)
        }
    }

    fun olderMessages() = action {
        val selected = state.value.selected ?: return@action
        val id = selected.id ?: return@action
        if (state.value.demo || !state.value.hasOlderMessages) return@action
        requireListCapability(false)
        // Paging back needs both the cursor and the oldest loaded message's sequence; a missing
        // one is reported as protocol_incompatible with status 0.
        val cursor = state.value.messageCursor ?: throw MobileApiException("protocol_incompatible", 0)
        val boundary = state.value.messages.firstOrNull() ?: throw MobileApiException("protocol_incompatible", 0)
        val beforeSeq = boundary.messageSeq ?: throw MobileApiException("protocol_incompatible", 0)
        val version = navigationVersion
        readSection(
            onError = { code, requestId ->
                if (version == navigationVersion && state.value.selected?.id == id) {
                    mutable.update { current -> withFailure(current.copy(detailError = code), "message", code, requestId) }
                }
            },
        ) { loadOlderMessages(version, id, beforeSeq, cursor) }
    }

    fun back() {
        // Closing creation with nothing selected only hides it and leaves navigationVersion
        // unchanged, so in-flight requests stay valid.
        if (state.value.creationVisible && state.value.selected == null) {
            mutable.update { it.copy(creationVisible = false) }
            return
        }
        resetReadObservation()
        navigationVersion += 1
        mutable.update {
            // Leaving a conversation, or one still opening, keeps the schedule selection and runs;
            // otherwise those are cleared as well.
            if (it.selected != null || it.openingDetail && openingConversation) {
                it.copy(
                    selected = null,
                    messageCursor = null,
                    messages = emptyList(),
                    hasOlderMessages = false,
                    forwardSynced = false,
                    readError = null,
                    detailError = null,
                )
            } else {
                it.copy(
                    selected = null,
                    selectedSchedule = null,
                    scheduleRuns = emptyList(),
                    scheduleRunCursor = null,
                    selectedRun = null,
                    scheduleError = null,
                    messageCursor = null,
                    messages = emptyList(),
                    hasOlderMessages = false,
                    forwardSynced = false,
                    readError = null,
                    detailError = null,
                )
            }
        }
        openingConversation = false
    }

    fun acknowledgeVisible(conversationId: String, sequences: List<String>) {
        val current = state.value
        val selected = current.selected ?: return
        if (current.demo || current.busy || selected.id != conversationId) return
        // Without the conversation:read capability nothing is sent.
        if ("conversation:read" !in (current.owner?.capabilities.orEmpty())) return
        val loadedSequences = current.messages
            .filter { it.visibleToUser && it.conversationId == conversationId }
            .map(Message::messageSeq)
            .toSet()
        // Accepts decimal strings without leading zeros, up to 64 digits, so they are compared as
        // BigInteger rather than Long.
        val sequencePattern = Regex("^(0|[1-9][0-9]{0,63})$")
        // Every sequence must be well formed and belong to a loaded, user-visible message of this
        // conversation.
        if (sequences.isEmpty() ||
            !sequences.all { it.matches(sequencePattern) && it in loadedSequences } ||
            !selected.lastReadMessageSeq.matches(sequencePattern)
        ) return
        // Example: sequences 5, 12 and 9 with lastReadMessageSeq 10 give target 12, which is sent;
        // if attemptedRead were 12 the call would return.
        val target = sequences.maxByOrNull { BigInteger(it) } ?: return
        if (BigInteger(target) <= BigInteger(selected.lastReadMessageSeq) ||
            (attemptedRead != null && BigInteger(target) <= BigInteger(attemptedRead!!))
        ) return

        // Example: desiredRead 15 and target 12 keep 15, while target 20 replaces it.
        desiredRead = if (desiredRead == null || BigInteger(target) > BigInteger(desiredRead!!)) {
            target
        } else {
            desiredRead
        }
        // While a request runs, a newer target only raises desiredRead and no second job starts.
        if (readJob?.isActive == true) return

        // Snapshots taken before launch let the job tell whether navigation, generation or binding
        // changed while it ran.
        val requestVersion = navigationVersion
        val requestGeneration = generation
        val requestBinding = binding()
        val requestClient = client ?: return
        readJob = viewModelScope.launch {
            acknowledgeVisibleRead(
                version = requestVersion,
                requestGeneration = requestGeneration,
                conversationId = conversationId,
                sequencePattern = sequencePattern,
                client = requestClient,
                requestBinding = requestBinding,
            )
        }
    }

    fun retryRead(conversationId: String, sequences: List<String>) {
        // A retry happens only after a read error and when no read job is active.
        if (state.value.readError == null || readJob?.isActive == true) return
        attemptedRead = null
        acknowledgeVisible(conversationId, sequences)
    }

    fun stopReadObservation() {
        resetReadObservation()
    }

}
