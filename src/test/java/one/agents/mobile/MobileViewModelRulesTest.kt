/*
 * The view model's rules and error paths against the stand-in control service: events that must
 * not be applied and an unknown event cursor that leads to recovery, a repeated write that is
 * looked up rather than sent again, a 401 that signs the device out, a failed list read that keeps
 * the last good list, and a reply that breaks its schema. A loopback relay in front of the
 * stand-in drops or replaces single replies where the service itself would answer correctly.
 */
package one.agents.mobile

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.OwnerSpace
import one.agents.mobile.net.EventCursor
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.StreamEvent
import one.agents.mobile.stub.AndroidKeyStoreStub
import one.agents.mobile.stub.ControlServiceStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobileViewModelRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var service: ControlServiceStub
    private lateinit var relay: Relay

    @Before
    fun start() {
        AndroidKeyStoreStub.install()
        service = ControlServiceStub.start(runDelayMs = 50)
        relay = Relay(service.endpoint)
    }

    @After
    fun stop() {
        relay.server.stop(0)
        runCatching { service.stop() }
    }

    /**
     * Forwards every call to the stand-in and records it as "METHOD path?query mutation-id". A call
     * for which [drop] holds reaches the stand-in but its reply is lost; [fail] answers 503 without
     * forwarding; [replace] swaps a reply's body.
     */
    private class Relay(target: String) {
        val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
        @Volatile var drop: (String) -> Boolean = { false }
        @Volatile var fail: (String) -> Boolean = { false }
        @Volatile var replace: (String) -> String? = { null }
        private val http = OkHttpClient()
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> try { forward(target.trimEnd('/'), exchange) } finally { exchange.close() } }
            start()
        }
        val endpoint = "http://127.0.0.1:${server.address.port}/"

        private fun forward(target: String, exchange: HttpExchange) {
            val call = "${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("X-Client-Mutation-Id")}"
            calls += call
            if (fail(call)) return exchange.sendResponseHeaders(503, -1)
            val body = exchange.requestBody.readBytes()
            val request = Request.Builder().url(target + exchange.requestURI).method(
                exchange.requestMethod,
                if (exchange.requestMethod in setOf("POST", "PATCH")) body.toRequestBody("application/json".toMediaType()) else null,
            )
            for (name in listOf("Authorization", "X-Client-Mutation-Id", "Idempotency-Key", "If-Match")) {
                exchange.requestHeaders.getFirst(name)?.let { request.header(name, it) }
            }
            http.newCall(request.build()).execute().use { response ->
                if (drop(call)) return
                val reply = replace(call)?.toByteArray() ?: response.body!!.bytes()
                response.header("Content-Type")?.let { exchange.responseHeaders.set("Content-Type", it) }
                exchange.sendResponseHeaders(response.code, if (reply.isEmpty()) -1 else reply.size.toLong())
                exchange.responseBody.write(reply)
            }
        }
    }

    private fun pairedModel(endpoint: String = relay.endpoint) =
        pairedStandInModel(app, endpoint, service.invitation, "Test phone")

    /** Runs [action] and waits until it ends. */
    private fun run(model: MobileViewModel, action: () -> Unit) {
        action()
        waitFor(model) { !it.busy }
    }

    /** The state apart from the fields every action touches. */
    private fun shown(model: MobileViewModel) = model.state.value.copy(error = null, failureTraces = emptyMap())

    @Test
    fun eventsAreCheckedAndAnUnknownCursorLeadsToRecovery() {
        val model = pairedModel(service.endpoint)
        val owner = model.state.value.owner!!
        val row = model.state.value.conversations.first()
        val cursor = EventCursor(owner.dataEpoch)
        var seq = 0
        fun deliver(type: String, refType: String, refId: String, payload: JsonElement, revision: String? = null) =
            cursor.accept(StreamEvent("", type, buildJsonObject {
                put("eventId", "${owner.dataEpoch}:${++seq}"); put("dataEpoch", owner.dataEpoch); put("spaceChangeSeq", "$seq")
                put("type", type); put("resourceRef", buildJsonObject { put("type", refType); put("id", refId) })
                revision?.let { put("resourceRevision", it) }; put("payload", payload)
            }.toString())) { model.applyOwnerEvent(it) }
        fun conversation(title: String, revision: String) =
            model.json.encodeToJsonElement(Conversation.serializer(), row.copy(title = title, revision = revision))

        // An older revision is not applied; the next one is.
        val older = (row.revision.toLong() - 1).toString()
        deliver("conversation.updated", "conversation", row.id, conversation("Stale", older), older)
        assertEquals(row.title, model.state.value.conversations.first { it.id == row.id }.title)
        val newer = (row.revision.toLong() + 1).toString()
        deliver("conversation.updated", "conversation", row.id, conversation("Renamed", newer), newer)
        assertEquals("Renamed", model.state.value.conversations.first { it.id == row.id }.title)
        // A status naming another owner is refused and changes nothing.
        val before = model.state.value
        val foreign = model.json.encodeToJsonElement(OwnerSpace.serializer(), owner.copy(ownerId = "owner-2"))
        val refused = assertThrows(MobileApiException::class.java) { deliver("owner.status", "owner", "owner-2", foreign) }
        assertEquals("protocol_incompatible", refused.code)
        assertEquals(before, model.state.value)

        // The stream refuses an unknown cursor (410); the snapshot is read again and the stream resumes.
        model.eventCursor = EventCursor(owner.dataEpoch)
        model.eventAnchor = "cur-unknown"
        model.observeForeground(true)
        waitFor(model) { model.eventAnchor != "cur-unknown" && it.conversations.none { c -> c.title == "Renamed" } }
        val schedule = model.state.value.schedules.first { it.enabled }
        run(model) { model.scheduleAction(schedule, "pause") }
        waitFor(model) { it.schedules.first { s -> s.id == schedule.id }.effectiveState == "paused" }
        assertNull(model.state.value.syncError)
        model.observeForeground(false)
    }

    @Test
    fun anUnknownCursorOnResumeGoesStraightToRecovery() {
        val model = pairedModel(service.endpoint)
        model.observeForeground(true)
        // A run's events mark the receipts for a read that waits out its interval, so the stream's
        // side worker is waiting when the next connection is refused.
        val earlier = model.state.value.runs.map { it.runId }.toSet()
        run(model) { model.scheduleAction(model.state.value.schedules.first { it.enabled }, "trigger") }
        waitFor(model) { it.runs.any { run -> run.runId !in earlier && run.status == "succeeded" } }
        model.observeForeground(false)
        model.eventCursor = EventCursor(model.state.value.owner!!.dataEpoch)
        model.eventAnchor = "cur-unknown"
        var shownOffline = false
        model.observeForeground(true)
        waitFor(model) { shownOffline = shownOffline || it.syncError != null; model.eventAnchor != "cur-unknown" }
        assertFalse(shownOffline)
        model.observeForeground(false)
    }

    @Test
    fun aRepeatedWriteIsLookedUpNotSentAgain() {
        val model = pairedModel()
        val schedule = model.state.value.schedules.first { it.enabled }
        // The pause reaches the service but its reply is lost, and so is the lookup of its outcome.
        relay.drop = { it.startsWith("POST") && it.contains("/pause") }
        relay.fail = { it.contains("clientMutationId=") }
        run(model) { model.scheduleAction(schedule, "pause") }
        assertEquals("reconciliation_required", model.state.value.error)
        relay.drop = { false }
        relay.fail = { false }
        run(model) { model.scheduleAction(schedule, "pause") }
        assertNull(model.state.value.error)
        val sent = relay.calls.filter { it.startsWith("POST") && it.contains("/pause") }
        assertEquals(1, sent.size)
        val mutationId = sent.single().substringAfterLast(' ')
        assertEquals(2, relay.calls.count { it.contains("clientMutationId=$mutationId") })
        val receipt = model.state.value.operations.first()
        assertEquals("pauseSchedule" to mutationId, receipt.action to receipt.clientMutationId)
    }

    @Test
    fun a401SignsTheDeviceOut() {
        val model = pairedModel(service.endpoint)
        val token = model.preferences.credentials()!!.accessToken
        MobileControlClient(service.endpoint, { token }, allowLoopbackHttpForTests = true).revokeDevice()
        run(model) { model.refreshConnection() }
        val state = model.state.value
        assertFalse(state.paired)
        assertNull(state.owner)
        assertEquals("revoked", state.error)
        assertNull(model.preferences.credentials())
    }

    @Test
    fun aFailedListReadKeepsTheLastGoodList() {
        val model = pairedModel()
        val shown = model.state.value.conversations
        // A search that fails restores the list and the query it replaced.
        relay.fail = { it.contains("/conversations/search") }
        run(model) { model.search("release", schedules = false) }
        assertEquals(shown, model.state.value.conversations)
        assertEquals("", model.state.value.conversationQuery)
        assertEquals("request_failed", model.state.value.failureTraces["global"]?.code)
        // A refresh whose list read fails keeps the list and records the failure for that list.
        relay.fail = { it.startsWith("GET") && it.contains("/conversations?") }
        run(model) { model.refresh() }
        assertEquals(shown, model.state.value.conversations)
        assertEquals("request_failed", model.state.value.conversationError)
        assertEquals("request_failed", model.state.value.failureTraces["conversation"]?.code)
    }

    @Test
    fun aReplyThatBreaksItsSchemaChangesNothing() {
        val model = pairedModel()
        val before = shown(model)
        relay.replace = { if (it.contains("/conversations?")) """{"items":[{"id":7}],"nextCursor":null,"snapshotRevision":"1"}""" else null }
        run(model) { model.selectListFilters(MobileListSelection(projectId = "prj-docs"), schedules = false) }
        assertEquals("protocol_incompatible", model.state.value.error)
        assertEquals(before, shown(model))
        relay.replace = { if (it.contains("/bootstrap")) model.json.encodeToString(OwnerSpace.serializer(), before.owner!!) else null }
        run(model) { model.refresh() }
        assertEquals("protocol_incompatible", model.state.value.error)
        assertEquals(before, shown(model))
    }
}
