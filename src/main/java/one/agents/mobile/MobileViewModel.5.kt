/*
 * Keeps a live event subscription for the current owner and space while the app is in the
 * foreground, and merges synced events into the exposed state. An outer coroutine loop reconnects
 * with capped exponential backoff. Inside each connection, a frame callback parses envelopes,
 * watches heartbeats and refreshes credentials on a timer. It hands new cursors and credentials
 * through channels to a sibling coroutine, which runs space syncs and writes the results into
 * state. observationVersion acts as a generation counter: work started under an older value drops
 * its results or stops.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import one.agents.mobile.contract.Credentials
import one.agents.mobile.net.EventCursor
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.OwnerBinding

class MobileViewModel(application: Application) : AndroidViewModel(application) {
  /**
   * All writes go through this flow; observers only see the read-only state below.
   */
  private val mutable = MutableStateFlow(MobileState())
  val state: StateFlow<MobileState> = mutable.asStateFlow()
  private var client: MobileControlClient? = null
  private var credentials: Credentials? = null
  private var token: String? = null
  private var eventCursor: EventCursor? = null
  private var eventJob: Job? = null
  private var foreground = false
  /**
   * Each launched loop captures this value and stops, or discards a finished sync, once the value
   * has changed.
   */
  private var observationVersion = 0
  private var recoverEvents = false


  /**
   * Returns without launching when there is no owner, client, credentials or cursor, in demo mode,
   * in the background, or while a job is still active, so two subscriptions never run at once.
   */
  private fun startEventObservation() {
    val owner = state.value.owner ?: return
    val api = client ?: return
    if (!foreground || credentials == null || state.value.demo ||
      (eventJob?.isActive == true)) return
    if (eventCursor == null) return
    val binding = OwnerBinding(owner.ownerId, owner.spaceId)
    val version = observationVersion
    eventJob = viewModelScope.launch {
      var failures = 0
      var recoveryFailures = 0
      // Ends when the scope is cancelled, the app leaves the foreground, or the generation
      // changes.
      while(isActive && foreground && version == observationVersion) {
        try {
          ensureCredentials()
          if(recoverEvents) recoverEventSnapshot(api, binding, version)
          // Both channels are created fresh for each connection. With capacity 32, trySend drops a
          // cursor once the buffer is full.
          val eventQueue = Channel<Pair<String,String>>(32)
          // Conflated, so only the most recent credential is kept.
          val refreshQueue = Channel<String?>(Channel.CONFLATED)
          val currentToken = token
          // The sync worker never returns, so this scope ends only when subscribeEvents throws or
          // the job is cancelled. Either way the worker is cancelled, and any exception reaches
          // the catch blocks below.
          coroutineScope {
            launch {
              var current = currentToken
              // A single coroutine handles both queues, so syncs run one at a time with the latest
              // credential.
              while(true) select<Unit> {
                refreshQueue.onReceive { current = it }
                eventQueue.onReceive { pair ->
                  val occurrence = observationVersion
                  // A failed sync is queued again for retry, but only while the generation is
                  // unchanged.
                  runCatching {
                    api.spaceSync(current, binding.ownerId, binding.spaceId, pair.first, pair.second)
                  }.onSuccess { result ->
                    if(occurrence == observationVersion) {
                      eventCursor = result.nextCursor
                      // The owner event is ordered with the other events by sequence, and only the
                      // newest 100 transcript entries are kept. For example, 95 existing entries
                      // plus 10 new ones leave 100.
                      val sorted = result.events.plus(result.ownerEvent).sortedBy { it.sequence }
                      mutable.value = mutable.value.copy(
                        owner = mutable.value.owner?.copy(onlineSince = result.ownerEvent.onlineSince),
                        session = result.ownerEvent.sessionHandle,
                        transcript = (mutable.value.transcript + sorted).takeLast(100),
                        error = null, localFailure = null)
                      if(result.events.isNotEmpty()) mutable.value = withFailure(mutable.value,
                        "history", "history_unavailable", null)
                    }
                  }.onFailure { if (occurrence == observationVersion) eventQueue.send(pair) }
                }
              }
            }
            var heartbeatFailures = 0
            var lastPong = System.currentTimeMillis()
            var lastRefresh = System.currentTimeMillis()
            // One nonce is used for every credential refresh on this connection.
            val nonce = "${System.currentTimeMillis()}-${UUID.randomUUID()}"
            api.subscribeEvents(currentToken, binding, eventCursor!!.cursor) { frame ->
              if(version != observationVersion) throw CancellationException("superseded")
              runCatching { EventEnvelope.parse(frame) }.onSuccess { envelope ->
                if(envelope.subscriptionId != binding.subscriptionId) return@onSuccess
                when(envelope.type) {
                  "heartbeat" -> {
                    lastPong = System.currentTimeMillis()
                    heartbeatFailures = 0
                  }
                  "cursor_expired" -> throw MobileApiException(envelope.error, null)
                  "event", "owner_replaced", "access_denied" -> {
                    // A cursor "a@b" is queued as the pair ("a", "a@b"). The binding's own cursor
                    // is skipped.
                    envelope.cursor?.let { newCursor ->
                      if(newCursor != binding.cursor) eventQueue.trySend(newCursor.substringBefore('@') to newCursor)
                    }
                    if(envelope.type == "owner_replaced") refreshQueue.trySend(envelope.credential)
                  }
                }
              }
              // The allowed silence is min(30 s, 1 s shl heartbeatFailures), so it is 1 s when no
              // heartbeat has failed.
              if(System.currentTimeMillis() - lastPong >= (minOf(30_000L, 1_000L shl heartbeatFailures))) {
                heartbeatFailures = minOf(5, heartbeatFailures + 1)
                throw MobileApiException("heartbeat_timeout", null)
              }
              // Every 240 seconds the credential is refreshed and passed to the sync worker.
              if(System.currentTimeMillis() - lastRefresh >= 240_000L) {
                refreshQueue.trySend(api.credentialRefresh(currentToken, binding, nonce).credential)
                lastRefresh = System.currentTimeMillis()
              }
              null
            }
          }
        } catch(error: CancellationException) {
          throw error
        } catch(error: Exception) {
          // Observation has been superseded, so the loop exits without touching state.
          if(version != observationVersion) return@launch
          val code = readErrorCode(error)
          // Authentication errors clear the connection, record a global failure and stop for good.
          if(authenticationFailure(error)) {
            clearConnection(); mutable.update { withFailure(it.copy(error=code), "global", code, (error as? MobileApiException)?.requestId) }; return@launch
          }
          // The first expired cursor is retried quickly with snapshot recovery
          if(code == "cursor_expired" && recoveryFailures == 0) { recoverEvents = true; recoveryFailures = 1; delay(1000); continue }
          // The failure is recorded under "sync", and owner_offline also marks the owner offline.
          mutable.update { current ->
            withFailure(current.copy(owner=if(code == "owner_offline") current.owner?.copy(online=false) else current.owner, syncError=code),
              "sync", code, (error as? MobileApiException)?.requestId)
          }
          // Exponential backoff, capped at 30 seconds
          if(code == "cursor_expired") { recoverEvents = true; recoveryFailures = minOf(5, recoveryFailures + 1); delay(minOf(30_000L, 1_000L shl (recoveryFailures-1))); continue }
          // These codes end observation without any retry.
          if(code in setOf("protocol_incompatible", "payload_too_large", "scope_denied", "requires_owner_action")) return@launch
          // The wait doubles with each failure: 1 failure waits 1 s, 3 wait 4 s, and 5 or more
          // wait 16 s.
          failures = minOf(5, failures + 1); delay(minOf(30_000L, 1_000L shl (failures-1)))
        }
      }
    }
  }

}
