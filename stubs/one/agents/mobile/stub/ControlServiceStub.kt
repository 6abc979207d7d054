/*
 * A stand-in for the owner's mobile control service, which relays to the owner's desktop agents and
 * cannot be had here. It is a small in-memory HTTP server (JDK com.sun.net.httpserver) on a
 * loopback port that answers every call MobileControlClient makes under /agents-one/mobile/v1:
 * pairing with the invitation code it prints at start (the owner's approval on the desktop is not
 * rebuilt, so a claim is approved when it is first polled), credential exchange and refresh with
 * tokens checked on every call, owners, devices/self, the reads and writes of two owner spaces
 * (see StubSpace), artifact content and the event stream as server-sent events with heartbeats.
 * Failures come as the error envelope. Nothing is persisted. `main` starts it on a port;
 * [ControlServiceStub.start] and [stop] run it in-process for tests.
 */
package one.agents.mobile.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.DeviceGrant
import one.agents.mobile.contract.MobileError
import one.agents.mobile.contract.OperationReceipt
import one.agents.mobile.contract.OwnerSpacePage
import one.agents.mobile.contract.PairingClaim

private const val BASE = "/agents-one/mobile/v1/"

class ControlServiceStub private constructor(port: Int, runDelayMs: Long, pageSize: Int, private val heartbeatMs: Long) {
    private class Claim(val id: String, val proof: String, val label: String, val expiresAt: String, val phrase: String) {
        var state = "pending"
        var exchange: Pair<String, Credentials>? = null
    }

    private class Device(val id: String, var label: String, var credentials: Credentials) {
        var revoked = false
        /** Old refresh credentials, each with the rotation id that replaced it. */
        val retired = mutableMapOf<String, String>()
    }

    private val space = StubSpace(runDelayMs, pageSize)
    /** The owner spaces the device may use: [space] and a small second one under the same lock. */
    private val spaces = listOf(space, StubSpace(runDelayMs, pageSize, "owner-2", "space-2", "Stand-in laptop", small = true, lock = space.lock))
    private val claims = mutableMapOf<String, Claim>()
    private val devices = mutableMapOf<String, Device>()
    private val ids = AtomicInteger()
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    @Volatile private var running = true

    /** The bare origin to pair with, for example `http://127.0.0.1:8787/`. */
    val endpoint = "http://127.0.0.1:${server.address.port}/"
    /** The invitation code that a claim must carry. */
    val invitation = (1..3).joinToString("-") { randomToken("").take(4).uppercase() }

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = executor
        server.start()
    }

    fun stop() {
        running = false
        space.lock.withLock { spaces.forEach { it.changed.signalAll() } }
        server.stop(0)
        executor.shutdownNow()
        spaces.forEach { it.close() }
    }

    private fun handle(exchange: HttpExchange) {
        val requestId = "req-${ids.incrementAndGet()}"
        try {
            val path = exchange.requestURI.path
            if (!path.startsWith(BASE)) throw StubError(404, "resource_not_found")
            val segments = path.removePrefix(BASE).split('/').filter { it.isNotEmpty() }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else runCatching { stubJson.parseToJsonElement(text).jsonObject }
                .getOrElse { throw StubError(400, "invalid_input") }
            route(exchange, exchange.requestMethod, segments, query, body)
        } catch (failure: Exception) {
            val error = failure as? StubError ?: StubError(500, "request_failed")
            // Once a reply has started (a stream), its status is sent and the error can only end it.
            if (exchange.responseCode == -1) runCatching {
                send(exchange, error.status, buildJsonObject {
                    put("error", stubJson.encodeToJsonElement(MobileError.serializer(),
                        MobileError(error.code, error.code.replace('_', ' '), error.status >= 500, requestId, error.details)))
                })
            }
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: JsonElement?) {
        exchange.responseHeaders.set("Cache-Control", "no-store")
        if (body == null) {
            exchange.sendResponseHeaders(204, -1)
            return
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, method: String, segments: List<String>, query: Map<String, String>, body: JsonObject) {
        val reply: JsonElement? = when {
            method == "POST" && segments == listOf("pairing", "claims") -> claim(body)
            segments.size >= 3 && segments[0] == "pairing" && segments[1] == "claims" -> {
                val claim = space.lock.withLock { claims[segments[2]] }
                    ?.takeIf { exchange.requestHeaders.getFirst("Authorization") == "Bearer ${it.proof}" }
                    ?: throw StubError(404, "resource_not_found")
                when {
                    method == "GET" && segments.size == 3 -> pollClaim(claim)
                    method == "POST" && segments.size == 4 && segments[3] == "exchange" ->
                        exchangeClaim(claim, exchange.requestHeaders.getFirst("X-Client-Mutation-Id") ?: throw StubError(422, "invalid_input"))
                    else -> throw StubError(404, "resource_not_found")
                }
            }
            method == "POST" && segments == listOf("auth", "refresh") -> refresh(body)
            else -> {
                val device = authenticate(exchange)
                when {
                    method == "GET" && segments == listOf("owners") ->
                        stubJson.encodeToJsonElement(OwnerSpacePage.serializer(), OwnerSpacePage(spaces.map { it.owner }, null, space.lock.withLock { space.seq }.toString()))
                    method == "GET" && segments == listOf("devices", "self") -> stubJson.encodeToJsonElement(DeviceGrant.serializer(), DeviceGrant(
                        device.id, device.label, space.ownerId, space.spaceId, space.capabilities, device.credentials.grantRevision,
                        device.credentials.refreshExpiresAt, false,
                    ))
                    method == "DELETE" && segments == listOf("devices", "self") -> space.lock.withLock {
                        device.revoked = true
                        spaces.forEach { it.permissionChanged(device.id, device.credentials.grantRevision, true) }
                        null
                    }
                    segments.size >= 5 && segments[0] == "owners" && segments[2] == "spaces" -> {
                        val space = spaces.firstOrNull { segments[1] == it.ownerId && segments[3] == it.spaceId } ?: throw StubError(404, "resource_not_found")
                        scoped(exchange, device, space, method, segments.drop(4), query, body) ?: return
                    }
                    else -> throw StubError(404, "resource_not_found")
                }
            }
        }
        send(exchange, 200, reply)
    }

    /** Answers an owner-space call; null means the reply was already sent (content, events). */
    private fun scoped(exchange: HttpExchange, device: Device, space: StubSpace, method: String, suffix: List<String>, query: Map<String, String>, body: JsonObject): JsonElement? {
        when {
            method == "GET" && suffix == listOf("events") -> {
                stream(exchange, device, space, query["cursor"], exchange.requestHeaders.getFirst("Last-Event-ID"))
                return null
            }
            method == "GET" && suffix.size == 3 && suffix[0] == "artifacts" && suffix[2] == "content" -> {
                val (artifact, bytes) = space.lock.withLock { space.artifactContent(suffix[1]) }
                exchange.responseHeaders.set("Content-Type", artifact.mime)
                exchange.responseHeaders.set("Cache-Control", "no-store")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
                return null
            }
        }
        val started = System.nanoTime()
        return space.lock.withLock {
            when {
                method == "GET" && suffix == listOf("bootstrap") -> space.bootstrap(device.credentials.grantRevision)
                method == "GET" && suffix == listOf("operations") -> space.receiptPage(device.id, query["cursor"], query["clientMutationId"])
                method == "GET" -> space.read(suffix, query)
                method == "POST" && suffix.size == 2 && suffix[1] in setOf("search", "preview") -> space.search(suffix, body)
                method == "POST" && suffix.size == 3 && suffix[0] == "conversations" && suffix[2] == "read" -> space.markRead(suffix[1], body)
                else -> {
                    val mutationId = exchange.requestHeaders.getFirst("X-Client-Mutation-Id")
                    if (mutationId == null || mutationId != exchange.requestHeaders.getFirst("Idempotency-Key") ||
                        body["clientMutationId"]?.jsonPrimitive?.contentOrNull.let { it != null && it != mutationId }
                    ) throw StubError(422, "invalid_input")
                    val ifMatch = exchange.requestHeaders.getFirst("If-Match")?.removeSurrounding("\"")
                    stubJson.encodeToJsonElement(OperationReceipt.serializer(), space.write(device.id, method, suffix, body, mutationId, ifMatch))
                }
            }
        }.also { space.latencyMs = (System.nanoTime() - started) / 1_000_000 }
    }

    // ---- pairing and credentials ----

    private fun claim(body: JsonObject): JsonElement = space.lock.withLock {
        val given = body["invitation"]?.jsonPrimitive?.contentOrNull?.trim()
        if (!given.equals(invitation, ignoreCase = true)) throw StubError(404, "invitation_not_found")
        val label = body["deviceLabel"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() } ?: throw StubError(422, "invalid_input")
        val words = listOf("amber", "birch", "cedar", "delta", "ember", "fjord", "grove", "harbor", "iris", "juniper")
        val claim = Claim("clm-${ids.incrementAndGet()}", randomToken("cp-"), label, inMinutes(10),
            List(3) { words[ThreadLocalRandom.current().nextInt(words.size)] }.joinToString(" "))
        claims[claim.id] = claim
        encodeClaim(claim, withProof = true)
    }

    private fun encodeClaim(claim: Claim, withProof: Boolean) = stubJson.encodeToJsonElement(PairingClaim.serializer(),
        PairingClaim(claim.id, claim.state, claim.expiresAt, claim.phrase, claim.proof.takeIf { withProof }))

    /** Stands in for the owner's approval on the desktop: the first poll approves the claim. */
    private fun pollClaim(claim: Claim): JsonElement = space.lock.withLock {
        if (claim.state == "pending") claim.state = if (Instant.parse(claim.expiresAt).isAfter(Instant.now())) "approved" else "expired"
        encodeClaim(claim, withProof = false)
    }

    /** One exchange per claim; the same mutation id gets the same credentials back. */
    private fun exchangeClaim(claim: Claim, mutationId: String): JsonElement = space.lock.withLock {
        claim.exchange?.let { (id, credentials) ->
            if (id != mutationId) throw StubError(409, "claim_already_exchanged")
            return@withLock stubJson.encodeToJsonElement(Credentials.serializer(), credentials)
        }
        if (claim.state != "approved") throw StubError(409, "claim_not_approved")
        val deviceId = "dev-${ids.incrementAndGet()}"
        val device = Device(deviceId, claim.label, issue(deviceId))
        devices[device.id] = device
        claim.exchange = mutationId to device.credentials
        stubJson.encodeToJsonElement(Credentials.serializer(), device.credentials)
    }

    private fun inMinutes(minutes: Long) = Instant.now().plus(minutes, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MILLIS).toString()

    private fun issue(deviceId: String) = Credentials(deviceId, randomToken("at-"), inMinutes(15), randomToken("rt-"), inMinutes(30L * 24 * 60), "1")

    /**
     * Rotates the refresh credential. A retry of the last rotation (same old credential and rotation
     * id) gets the same result; any other reuse of an old credential revokes the device.
     */
    private fun refresh(body: JsonObject): JsonElement = space.lock.withLock {
        val given = body["refreshCredential"]?.jsonPrimitive?.contentOrNull
        val rotationId = body["rotationId"]?.jsonPrimitive?.contentOrNull ?: throw StubError(422, "invalid_input")
        val current = devices.values.firstOrNull { it.credentials.refreshCredential == given }
        val device = current ?: devices.values.firstOrNull { given in it.retired } ?: throw StubError(401, "credential_expired")
        if (device.revoked) throw StubError(401, "revoked")
        if (current == null) {
            if (device.retired[given] != rotationId || device.retired.values.last() != rotationId) {
                device.revoked = true
                spaces.forEach { it.permissionChanged(device.id, device.credentials.grantRevision, true) }
                throw StubError(401, "refresh_reused")
            }
        } else {
            if (!Instant.parse(device.credentials.refreshExpiresAt).isAfter(Instant.now())) throw StubError(401, "credential_expired")
            device.retired[given!!] = rotationId
            device.credentials = issue(device.id)
        }
        stubJson.encodeToJsonElement(Credentials.serializer(), device.credentials)
    }

    private fun authenticate(exchange: HttpExchange): Device = space.lock.withLock {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val device = devices.values.firstOrNull { it.credentials.accessToken == token } ?: throw StubError(401, "credential_expired")
        if (device.revoked) throw StubError(401, "revoked")
        if (!Instant.parse(device.credentials.accessExpiresAt).isAfter(Instant.now())) throw StubError(401, "credential_expired")
        device
    }

    // ---- events ----

    /** Sends the log after the cursor, then each new event as it comes, with a comment heartbeat in quiet spells. */
    private fun stream(exchange: HttpExchange, device: Device, space: StubSpace, cursor: String?, lastEventId: String?) {
        var position = space.lock.withLock { space.eventPosition(cursor, lastEventId) }
        exchange.responseHeaders.set("Content-Type", "text/event-stream")
        exchange.responseHeaders.set("Cache-Control", "no-store")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        while (running) {
            val frames = space.lock.withLock {
                if (space.events.size <= position) space.changed.await(heartbeatMs, TimeUnit.MILLISECONDS)
                space.events.subList(position, space.events.size).toList().also { position = space.events.size }
                    // A permission change goes only to the device it names.
                    .filter { it["type"]!!.jsonPrimitive.content != "permission.changed" || it["resourceRef"]!!.jsonObject["id"]!!.jsonPrimitive.content == device.id }
            }
            val text = if (frames.isEmpty()) ": heartbeat\n\n" else frames.joinToString("") {
                "id: ${it["eventId"]!!.jsonPrimitive.content}\nevent: ${it["type"]!!.jsonPrimitive.content}\ndata: $it\n\n"
            }
            out.write(text.toByteArray())
            out.flush()
            if (space.lock.withLock { device.revoked }) break
        }
    }

    companion object {
        /** Starts the stand-in on 127.0.0.1; port 0 picks a free port. Runs advance every [runDelayMs]. */
        fun start(port: Int = 0, runDelayMs: Long = 1_500, pageSize: Int = 50, heartbeatMs: Long = 15_000) =
            ControlServiceStub(port, runDelayMs, pageSize, heartbeatMs)
    }
}

/** Starts the stand-in on the port given as the first argument (or a free one) and prints how to pair. */
fun main(args: Array<String>) {
    val stub = ControlServiceStub.start(args.firstOrNull()?.toInt() ?: 0)
    println("Control service stand-in at ${stub.endpoint}")
    println("Invitation code: ${stub.invitation}")
}
