/*
 * Keeps one owner's event stream open while the observation version stays current. Stream
 * callbacks feed a channel that a consumer loop drains, applying each event through the cursor. A
 * side worker takes refresh requests and reruns event searches at the times those searches return.
 * Failure counters are shared through Ref holders and reset on every event. Leaving the loop
 * closes the subscription and both queues.
 */
package one.agents.mobile

import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.update
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.OwnerBinding
import one.agents.mobile.net.StreamEvent

internal suspend fun MobileViewModel.observeEvents(
    api: MobileControlClient,
    binding: OwnerBinding,
    version: Int,
    currentToken: String,
    failures: Ref.IntRef,
    recoveryFailures: Ref.IntRef,
    eventQueue: Channel<StreamEvent>,
    refreshQueue: Channel<Unit>,
) = coroutineScope {
    // Each refresh request triggers a search; while a next refresh time is
    // returned, wait until then or until another request arrives.
    val refreshWorker = launch {
        for (ignored in refreshQueue) {
            while (isActive && version == observationVersion) {
                val nextAt = refreshEventSearches(api, binding, version) ?: break
                // coerceAtLeast keeps the timeout positive once nextAt has passed: nextAt 900 at
                // time 1000 gives 1 ms.
                val waitMs = (nextAt - SystemClock.elapsedRealtime()).coerceAtLeast(1L)
                // A request that arrives early ends the wait and is consumed here, so the next
                // pass searches again.
                withTimeoutOrNull(waitMs) { refreshQueue.receive() }
            }
        }
    }
    // Queues a first refresh, so the worker searches once before any event arrives.
    refreshQueue.trySend(Unit)
    val subscription = api.streamEvents(
        binding,
        // Without a last event id the stream starts from the anchor.
        cursor = if (eventCursor!!.lastEventId == null) eventAnchor else null,
        lastEventId = eventCursor!!.lastEventId,
        consume = { event ->
            if (eventQueue.trySend(event).isFailure) {
                // A failed send means the event would be dropped, so the consumer is ended with a
                // cursor-expired error instead.
                eventQueue.close(MobileApiException(
                    code = "cursor_expired",
                    status = 410,
                ))
            }
        },
        failed = { error -> eventQueue.close(error) },
    ) {
        // Stream opened: mark the owner online and clear connection errors.
        viewModelScope.launch {
            if (version == observationVersion && foreground) {
                mutable.update { state ->
                    state.copy(
                        error = state.error?.takeUnless { ownerConnectionError(it) },
                        owner = state.owner?.copy(online = true),
                        syncError = null,
                    )
                }
            }
        }
    }
    try {
        while (isActive && version == observationVersion) {
            // Once the queue is closed with an error, receive throws that error out of this loop
            // to the caller.
            val event = withTimeoutOrNull(60_000) { eventQueue.receive() }
            if (event == null) {
                // No event within the timeout: refresh credentials and stop
                // if the token changed meanwhile.
                ensureCredentials()
                if (token != currentToken) break
            } else {
                eventCursor!!.accept(event) { applyOwnerEvent(it) }
                failures.element = 0
                recoveryFailures.element = 0
                refreshQueue.trySend(Unit)
            }
        }
    } finally {
        // This cleanup runs on break, on error and on cancellation.
        subscription.close()
        eventQueue.cancel()
        // The worker is cancelled before its queue closes, so its receive never fails with the
        // closed queue in place of the stream's own error.
        refreshWorker.cancel()
        refreshQueue.close()
    }
}
