/*
 * Calls a versioned mobile control API under a bare HTTPS origin and turns its replies into JSON
 * or MobileApiException codes. Most JSON calls go through the private request method. It builds
 * the path under agents-one/mobile/v1, fetches a bearer token from accessToken on each call, caps
 * body sizes and maps error statuses and error envelopes to codes. Owner- and space-scoped calls
 * first go through scoped, which adds the owners/spaces prefix. Artifact downloads and the event
 * stream stream their bodies instead of using request: downloads are hashed and length-checked
 * while copied, and events are delivered asynchronously under a shared lock until the subscription
 * closes.
 *
 * checkId validates ids with `require`, throwing `IllegalArgumentException` on a mismatch and
 * otherwise returning the value unchanged.
 */
package one.agents.mobile.net

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import one.agents.mobile.contract.Artifact
import one.agents.mobile.contract.ErrorEnvelope
import one.agents.mobile.contract.validateMobileSchema

/** Validates an id: an alphanumeric start, at most 160 characters of `[A-Za-z0-9._:-]`, and no `..`. */
internal fun checkId(value: String): String {
    require(Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,159}$").matches(value) && ".." !in value)
    return value
}

/** HTTPS client for scoped mobile control calls and artifact downloads. */
class MobileControlClient(
    endpoint: String,
    private val accessToken: () -> String?,
    private val allowLoopbackHttpForTests: Boolean = false,
) {
    /**
     * toHttpUrl throws IllegalArgumentException on a malformed endpoint, before the init checks
     * run.
     */
    private val base = endpoint.toHttpUrl()
    /**
     * ignoreUnknownKeys lets extra server fields decode without failing. explicitNulls = false
     * omits null properties on encode and reads absent nullable ones as null. The instance is
     * public so callers decode with the same settings.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    /**
     * With no cache, retry or redirect following, each call reaches the host once. A 3xx reply
     * reaches request as an unsuccessful status and becomes an error.
     */
    private val http = OkHttpClient.Builder()
        .cache(null)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * newBuilder shares http's dispatcher and connection pool and only raises the read timeout. A
     * stream that sends no bytes for 60 seconds fails. It is built only on the first streamEvents
     * call.
     */
    private val eventHttp by lazy {
        http.newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    init {
        require(base.username.isEmpty() && base.password.isEmpty() && base.query == null &&
            base.fragment == null && base.encodedPath == "/")
        // Plain HTTP is only accepted for loopback hosts when explicitly allowed for tests.
        require(base.isHttps || allowLoopbackHttpForTests &&
            base.scheme == "http" && base.host in setOf("127.0.0.1", "localhost", "::1"))
    }

    /**
     * addQueryParameter percent-encodes each query name and value.
     */
    fun read(binding: OwnerBinding, suffix: List<String>, query: Map<String, String> = emptyMap()): JsonElement =
        request("GET", scoped(binding, suffix), query = query)

    /**
     * The reply is capped at 1 MiB (1_048_576 bytes) before it and both ids are handed to
     * verifyRuntimeAvatar.
     */
    fun runtimeAvatar(
        binding: OwnerBinding,
        runtimeId: String,
        avatarId: String,
    ): RuntimeAvatarBytes = verifyRuntimeAvatar(
        request(
            "GET",
            scoped(binding, listOf("runtimes", checkId(runtimeId), "avatars", checkId(avatarId))),
            maxResponseBytes = 1_048_576,
        ),
        runtimeId,
        avatarId,
    )

    fun downloadArtifact(binding: OwnerBinding, artifact: Artifact, staging: OutputStream) {
        // The artifact is re-checked against its schema before any of its fields shape the
        // request.
        validateMobileSchema("Artifact", json.encodeToJsonElement(Artifact.serializer(), artifact))
        // A missing download action is refused locally, with the same code a server 403 maps to.
        if ("download" !in artifact.allowedActions) throw MobileApiException("scope_denied", 403)
        artifact.expiresAt?.let {
            // An expiry equal to now counts as expired. Instant.parse throws on a value that is
            // not ISO-8601.
            if (!Instant.parse(it).isAfter(Instant.now())) throw MobileApiException("resource_not_found", 404)
        }
        val url = base.newBuilder().addPathSegments("agents-one/mobile/v1")
            .apply { scoped(binding, listOf("artifacts", artifact.id, "content")).forEach(::addPathSegment) }.build()
        // Asking for identity encoding keeps OkHttp from gzip-decoding transparently, so
        // Content-Length and the hash describe the raw bytes.
        val request = Request.Builder().url(url).get()
            .header("Authorization", "Bearer ${accessToken() ?: throw MobileApiException("credential_expired", 401)}")
            .header("Accept", artifact.mime)
            .header("Accept-Encoding", "identity")
            .header("Cache-Control", "no-store")
            .build()
        http.newCall(request).execute().use { response ->
            if (response.code != 200) throw MobileApiException(
                when (response.code) {
                    // Unlike request, no error body is read here. Status alone picks the code, and
                    // 410 falls through to request_failed.
                    401 -> "credential_expired"
                    403 -> "scope_denied"
                    404 -> "resource_not_found"
                    else -> "request_failed"
                },
                response.code,
            )
            val body = response.body ?: throw MobileApiException("protocol_incompatible", response.code)
            // The media type is compared without parameters and ignoring case, so "text/plain;
            // charset=utf-8" matches mime text/plain. Content-Length must be exactly the decimal
            // sizeBytes, so a missing header fails. Content-Encoding may be absent, but if present
            // it must be identity.
            if (response.header("Content-Type")?.substringBefore(';')?.trim()
                    ?.equals(artifact.mime, ignoreCase = true) != true ||
                response.header("Content-Length") != artifact.sizeBytes.toString() ||
                response.header("Content-Encoding")?.equals("identity", ignoreCase = true) == false
            ) throw MobileApiException("protocol_incompatible", response.code)
            val digest = MessageDigest.getInstance("SHA-256")
            var received = 0L
            val buffer = ByteArray(65_536)
            // Bytes are hashed and written chunk by chunk. On any throw, staging keeps whatever
            // earlier chunks were written.
            body.byteStream().use { input ->
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    received += count
                    // The size check comes before writing. With sizeBytes 100_000, the second
                    // 65_536 chunk brings received to 131_072, so it throws and that chunk never
                    // reaches staging.
                    if (received > artifact.sizeBytes) throw MobileApiException("protocol_incompatible", response.code)
                    digest.update(buffer, 0, count)
                    staging.write(buffer, 0, count)
                }
            }
            // Masking with 0xff turns a signed byte into 0..255, so -1 becomes "ff"; each byte
            // yields two lowercase hex digits.
            val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // A short body fails here. The expected hash is lowercased, so uppercase hex in the
            // artifact still matches.
            if (received != artifact.sizeBytes || actual != artifact.sha256.lowercase())
                throw MobileApiException("protocol_incompatible", response.code)
            // Flushing happens only after size and hash both match.
            staging.flush()
        }
    }

    /**
     * Returns at once and delivers on OkHttp's callback thread. failed fires at most once and
     * never after the subscription closes. opened and consume run only while the subscription is
     * open. The subscription's lambda sets the flag under the lock and cancels the call.
     */
    fun streamEvents(
        binding: OwnerBinding,
        cursor: String? = null,
        lastEventId: String? = null,
        consume: (StreamEvent) -> Unit,
        failed: (MobileApiException) -> Unit,
        opened: () -> Unit = {},
    ): MobileEventSubscription {
        // The cursor must be non-blank and at most 4096 characters.
        require(cursor == null || cursor.isNotBlank() && cursor.length <= 4096)
        lastEventId?.let(::checkId)
        val url = base.newBuilder().addPathSegments("agents-one/mobile/v1")
            .apply { scoped(binding, listOf("events")).forEach(::addPathSegment) }
        cursor?.let { url.addQueryParameter("cursor", it) }
        val request = Request.Builder().url(url.build())
            .header("Accept", "text/event-stream").header("Cache-Control", "no-store")
            .header("Authorization", "Bearer ${accessToken() ?: throw MobileApiException("credential_expired", 401)}")
        lastEventId?.let { request.header("Last-Event-ID", it) }
        // This flag is shared by the callback thread and the subscription lambda. Once it is true,
        // no further opened, consume or failed call starts.
        val closed = AtomicBoolean(false)
        // Every callback runs while holding this lock, and close sets the flag under it. So once
        // close returns, no callback is running and none will start.
        val callbackGate = Any()
        // compareAndSet makes the first terminal error win and suppresses any after close.
        fun finish(error: MobileApiException) {
            synchronized(callbackGate) { if (closed.compareAndSet(false, true)) failed(error) }
        }
        val call = eventHttp.newCall(request.build())
        call.enqueue(object : Callback {
            // Network errors and cancellation both land here as owner_offline with status 0. After
            // close, finish does nothing.
            override fun onFailure(call: Call, e: IOException) = finish(MobileApiException("owner_offline", 0))
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    try {
                        // If the subscription was closed before headers arrived, the response is
                        // dropped silently.
                        if (closed.get()) return
                        if (!response.isSuccessful) {
                            val stream = response.body?.byteStream()
                                ?: throw MobileApiException("protocol_incompatible", response.code)
                            val bytes = ByteArrayOutputStream()
                            val block = ByteArray(4_096)
                            // Reading stops at 65_537 bytes: one byte past the limit, enough to
                            // detect overflow. A 70_000-byte error body therefore ends as
                            // payload_too_large.
                            while (bytes.size() <= 65_536) {
                                val remaining = 65_536 + 1 - bytes.size()
                                val count = stream.read(block, 0, minOf(block.size, remaining))
                                if (count < 0) break
                                bytes.write(block, 0, count)
                            }
                            val data = bytes.toByteArray()
                            if (data.size > 65_536) {
                                throw MobileApiException("payload_too_large", response.code)
                            }
                            // A body that does not decode as an envelope yields null, and the
                            // status mapping below is used instead. A server code takes
                            // precedence.
                            val error = runCatching { json.decodeFromString<ErrorEnvelope>(String(data)).error }.getOrNull()
                            throw MobileApiException(
                                error?.code ?: when (response.code) {
                                    401 -> "credential_expired"
                                    403 -> "scope_denied"
                                    410 -> "cursor_expired"
                                    else -> "request_failed"
                                },
                                response.code,
                                error?.requestId,
                            )
                        }
                        // The media type must match exactly in lowercase; parameters such as
                        // charset are ignored.
                        if (response.header("Content-Type")?.substringBefore(';')?.trim() != "text/event-stream")
                            throw MobileApiException("protocol_incompatible", response.code)
                        val input = response.body?.byteStream()
                            ?: throw MobileApiException("protocol_incompatible", response.code)
                        synchronized(callbackGate) {
                            if (!closed.get()) opened()
                        }
                        // Malformed UTF-8 throws CharacterCodingException. It is an IOException,
                        // but the catch below maps it to protocol_incompatible instead of
                        // owner_offline.
                        val decoder = Charsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                        val reader = BufferedReader(
                            InputStreamReader(input, decoder),
                            8_192,
                        )
                        // Each value readSse yields is delivered under the lock and skipped once
                        // the subscription is closed.
                        reader.use { readSse(it) { value -> synchronized(callbackGate) { if (!closed.get()) consume(value) } } }
                        // A stream that ends normally is still reported through failed as
                        // owner_offline, so failed is the single terminal signal.
                        finish(MobileApiException("owner_offline", 0))
                    } catch (error: Exception) {
                        // The catch covers both the MobileApiExceptions thrown above and read
                        // errors. The call is cancelled before reporting.
                        call.cancel()
                        finish(error as? MobileApiException ?: MobileApiException(
                            if (error is IOException && error !is CharacterCodingException)
                                "owner_offline" else "protocol_incompatible",
                            0,
                        ))
                    }
                }
            }
        })
        return MobileEventSubscription { synchronized(callbackGate) { closed.set(true) }; call.cancel() }
    }

    /**
     * The sequence must be a decimal string of at most 64 digits with no leading zeros: "0" and
     * "42" pass, "007" fails. It is sent as a JSON string, so large values stay exact.
     */
    fun markRead(binding: OwnerBinding, conversationId: String, sequence: String): JsonElement {
        require(sequence.matches(Regex("^(0|[1-9][0-9]{0,63})$")))
        return request(
            "POST",
            scoped(binding, listOf("conversations", checkId(conversationId), "read")),
            buildJsonObject { put("lastReadMessageSeq", JsonPrimitive(sequence)) },
        )
    }

    /**
     * Only these three POST suffixes are accepted.
     */
    fun search(binding: OwnerBinding, suffix: List<String>, body: JsonObject): JsonElement {
        require(
            suffix == listOf("conversations", "search") ||
                suffix == listOf("schedules", "search") ||
                suffix == listOf("schedules", "preview")
        )
        return request("POST", scoped(binding, suffix), body)
    }

    /**
     * mutationId is sent as both X-Client-Mutation-Id and Idempotency-Key. A clientMutationId in
     * the body must equal it. A revision of 7 becomes If-Match: "7". GET is rejected.
     */
    fun write(
        binding: OwnerBinding,
        suffix: List<String>,
        body: JsonObject?,
        mutationId: String,
        revision: String? = null,
        method: String = "POST",
    ): JsonElement {
        checkId(mutationId)
        require(method in setOf("POST", "PATCH", "DELETE"))
        require(revision == null || revision.matches(Regex("^(0|[1-9][0-9]{0,63})$")))
        // jsonPrimitive throws if clientMutationId is an object or array.
        val bodyId = body?.get("clientMutationId")
            ?.jsonPrimitive?.content
        require(bodyId == null || bodyId == mutationId)
        return request(
            method,
            scoped(binding, suffix),
            body,
            headers = buildMap {
                put("X-Client-Mutation-Id", mutationId); put("Idempotency-Key", mutationId)
                if (revision != null) put("If-Match", "\"$revision\"")
            },
        )
    }

    /**
     * These unauthenticated calls never consult accessToken. Claim lookups and exchange send the
     * proof as their own bearer header instead.
     */
    fun claimPairing(body: JsonObject): JsonElement =
        request("POST", listOf("pairing", "claims"), body, authenticated = false)

    fun pairingClaim(id: String, proof: String): JsonElement =
        request("GET", listOf("pairing", "claims", checkId(id)), headers = mapOf("Authorization" to "Bearer $proof"), authenticated = false)

    /**
     * An empty JSON object is sent as the body.
     */
    fun exchangeClaim(id: String, proof: String, mutationId: String): JsonElement =
        request("POST", listOf("pairing", "claims", checkId(id), "exchange"), JsonObject(emptyMap()), headers = mapOf(
            "Authorization" to "Bearer $proof",
            "X-Client-Mutation-Id" to checkId(mutationId),
            "Idempotency-Key" to mutationId,
        ), authenticated = false)

    fun refreshCredential(body: JsonObject): JsonElement =
        request("POST", listOf("auth", "refresh"), body, authenticated = false)

    /**
     * This call is not scoped to an owner or space.
     */
    fun listOwners(): JsonElement = request("GET", listOf("owners"))

    /** Reads the authenticated device's metadata. */
    fun currentDevice(): JsonElement = request("GET", listOf("devices", "self"))

    /** Revokes the authenticated device on the server; any failure throws. */
    fun revokeDevice() {
        // A 204 reply returns an empty object, which is ignored here.
        request("DELETE", listOf("devices", "self"))
    }

    /**
     * The dispatcher is shared with eventHttp, so open event streams are cancelled too. Their
     * onFailure reports owner_offline unless they were already closed. evictAll closes idle pooled
     * connections.
     */
    fun close() {
        http.dispatcher.cancelAll()
        http.connectionPool.evictAll()
    }

    /**
     * Each suffix element goes through checkId. addPathSegment percent-encodes every element, so a
     * slash stays inside one segment.
     */
    private fun scoped(binding: OwnerBinding, suffix: List<String>) =
        listOf("owners", binding.ownerId, "spaces", binding.spaceId) + suffix.map(::checkId)

    /**
     * authenticated = false skips the token, and maxResponseBytes caps the raw reply body. A 204
     * returns an empty object without any Content-Type check.
     */
    private fun request(
        method: String,
        path: List<String>,
        body: JsonObject? = null,
        query: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        authenticated: Boolean = true,
        maxResponseBytes: Int = 16 * 1024 * 1024,
    ): JsonElement {
        val url = base.newBuilder().addPathSegments("agents-one/mobile/v1")
            .apply { path.forEach(::addPathSegment) }
            .apply { query.forEach { (name, value) -> addQueryParameter(name, value) } }.build()
        // A body over 256 KiB (262_144 bytes) fails its require before any network traffic.
        val bytes = body?.toString()?.toByteArray()
        require((bytes?.size ?: 0) <= 256 * 1024)
        val request = Request.Builder().url(url).header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .apply {
                if (authenticated) header(
                    "Authorization",
                    "Bearer ${accessToken() ?: throw MobileApiException("credential_expired", 401)}",
                )
            }
        // header replaces earlier values, so caller headers override the defaults of the same
        // name.
        headers.forEach { (name, value) -> request.header(name, value) }
        // POST and PATCH always carry a body, "{}" when none is given. Other methods send one only
        // if supplied.
        val mediaBody = when (method) {
            "POST", "PATCH" -> (bytes ?: "{}".toByteArray()).toRequestBody("application/json".toMediaType())
            else -> bytes?.toRequestBody("application/json".toMediaType())
        }
        request.method(method, mediaBody)
        http.newCall(request.build()).execute().use { response ->
            if (response.code == 204) return JsonObject(emptyMap())
            val stream = response.body?.byteStream()
                ?: throw MobileApiException("protocol_incompatible", response.code)
            val bytes = ByteArrayOutputStream()
            val block = ByteArray(8_192)
            while (true) {
                val count = stream.read(block)
                if (count < 0) break
                // The cap is checked before each write. With the default 16 MiB, a chunk that
                // would push the total past 16_777_216 bytes throws.
                if (bytes.size() + count > maxResponseBytes) throw MobileApiException("payload_too_large", response.code)
                bytes.write(block, 0, count)
            }
            val data = bytes.toByteArray()
            if (response.isSuccessful) {
                // A successful reply must declare application/json; parameters after ';' are
                // ignored.
                if (response.header("Content-Type")?.substringBefore(';')?.trim() != "application/json")
                    throw MobileApiException("protocol_incompatible", response.code)
                return try { json.parseToJsonElement(String(data)) } catch (_: Exception) {
                    throw MobileApiException("protocol_incompatible", response.code)
                }
            }
            // As in streamEvents, an error code from the server envelope takes precedence over the
            // status mapping.
            val error = runCatching { json.decodeFromString<ErrorEnvelope>(String(data)).error }.getOrNull()
            throw MobileApiException(
                error?.code ?: when (response.code) {
                    401 -> "credential_expired"
                    403 -> "scope_denied"
                    410 -> "cursor_expired"
                    else -> "request_failed"
                },
                response.code,
                error?.requestId,
            )
        }
    }

    companion object {
        /**
         * Returns a random UUID string for write's and exchangeClaim's mutationId.
         */
        fun newMutationId(): String = UUID.randomUUID().toString()
    }
}
