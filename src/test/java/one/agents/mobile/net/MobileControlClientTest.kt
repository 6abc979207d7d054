/*
 * The control client against the stand-in control service (stubs/): pairing through to
 * credentials, paged reads, writes with their receipts, the event stream and error envelopes, plus
 * the schema table refusing malformed replies.
 */
package one.agents.mobile.net

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import one.agents.mobile.contract.Artifact
import one.agents.mobile.contract.Bootstrap
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.OperationReceipt
import one.agents.mobile.contract.PairingClaim
import one.agents.mobile.contract.Run
import one.agents.mobile.contract.validateMobileSchema
import one.agents.mobile.stub.ControlServiceStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MobileControlClientTest {
    private val stub = ControlServiceStub.start(runDelayMs = 50, pageSize = 2)
    private var token: String? = null
    /**
     * The token is read through the lambda on each request; it stays null until pair() sets it,
     * which is why listOwners fails first with credential_expired.
     */
    private val client = MobileControlClient(stub.endpoint, { token }, allowLoopbackHttpForTests = true)
    private val binding = OwnerBinding("owner-1", "space-1")

    @After
    fun stop() {
        client.close()
        stub.stop()
    }

    /**
     * Returns the error code of the MobileApiException the block throws; the test fails if the
     * block throws nothing or another type.
     */
    private fun code(block: () -> Unit) = assertThrows(MobileApiException::class.java, block).code

    /**
     * Claims with the invitation, checks the claim is approved, exchanges it twice with one
     * mutation id, and keeps the access token for later requests.
     */
    private fun pair(): Credentials {
        val claim = client.json.decodeFromJsonElement<PairingClaim>(client.claimPairing(buildJsonObject {
            put("invitation", stub.invitation)
            put("deviceLabel", "Test phone")
        }))
        assertEquals("approved", client.json.decodeFromJsonElement<PairingClaim>(client.pairingClaim(claim.id, claim.claimProof!!)).state)
        val mutationId = MobileControlClient.newMutationId()
        val credentials = client.json.decodeFromJsonElement<Credentials>(client.exchangeClaim(claim.id, claim.claimProof!!, mutationId))
        // A retried exchange with the same mutation id gets the same credentials.
        assertEquals(credentials, client.json.decodeFromJsonElement<Credentials>(client.exchangeClaim(claim.id, claim.claimProof!!, mutationId)))
        token = credentials.accessToken
        return credentials
    }

    @Test
    fun pairingGivesCredentialsThatRefreshAndRefuseReuse() {
        // Before pairing there is no token, so owners cannot be listed.
        assertEquals("credential_expired", code { client.listOwners() })
        assertEquals("invitation_not_found", code { client.claimPairing(buildJsonObject { put("invitation", "nope"); put("deviceLabel", "x") }) })
        val credentials = pair()
        val device = client.currentDevice()
        validateMobileSchema("DeviceGrant", device)
        // The device grant belongs to the device the credentials were issued for.
        assertEquals(credentials.deviceId, device.jsonObject["deviceId"]!!.jsonPrimitive.content)
        assertEquals("owner-1", client.listOwners().jsonObject["items"]!!.jsonArray.first().jsonObject["ownerId"]!!.jsonPrimitive.content)

        val rotation = buildJsonObject { put("refreshCredential", credentials.refreshCredential); put("rotationId", "rot-1") }
        val rotated = client.json.decodeFromJsonElement<Credentials>(client.refreshCredential(rotation))
        assertNotEquals(credentials.accessToken, rotated.accessToken)
        // Repeating the same rotation id returns the same rotated credentials instead of rotating
        // again.
        assertEquals(rotated, client.json.decodeFromJsonElement<Credentials>(client.refreshCredential(rotation)))
        // The old refresh credential under another rotation id is a reuse: the device is revoked.
        val reuse = buildJsonObject { put("refreshCredential", credentials.refreshCredential); put("rotationId", "rot-2") }
        assertEquals("refresh_reused", code { client.refreshCredential(reuse) })
        token = rotated.accessToken
        val failure = assertThrows(MobileApiException::class.java) { client.currentDevice() }
        // After a detected reuse, even the newly rotated token is refused with 401, and the
        // failure carries a request id.
        assertEquals("revoked" to 401, failure.code to failure.status)
        assertTrue(failure.requestId!!.isNotEmpty())
    }

    @Test
    fun pagedReadsFollowCursorsAndMatchTheirSchemas() {
        pair()
        val bootstrap = client.read(binding, listOf("bootstrap"))
        validateMobileSchema("Bootstrap", bootstrap)
        val titles = mutableListOf<String>()
        var cursor: String? = null
        // The first request has no cursor; each following one passes the previous page's
        // nextCursor, and a non-string (null) nextCursor ends the loop. Here page one holds two
        // conversations, page two holds one and ends it.
        do {
            val page = client.read(binding, listOf("conversations"), listOfNotNull(cursor?.let { "cursor" to it }).toMap()).jsonObject
            page["items"]!!.jsonArray.forEach { validateMobileSchema("Conversation", it); titles += it.jsonObject["title"]!!.jsonPrimitive.content }
            cursor = page["nextCursor"]!!.jsonPrimitive.takeIf { it.isString }?.content
        } while (cursor != null)
        // Compared as sets, so the order across pages does not matter.
        assertEquals(setOf("Release checklist", "Changelog draft", "Quick question"), titles.toSet())
        // Each read path is checked against the schema its reply must match.
        for ((suffix, schema) in listOf("snapshots" to "Snapshot", "runtimes" to "RuntimePage", "projects" to "ProjectPage",
            "execution-policies" to "ExecutionPolicyPage", "operations" to "OperationReceiptPage")) {
            validateMobileSchema(schema, client.read(binding, listOf(suffix)))
        }
        val runtime = client.read(binding, listOf("runtimes")).jsonObject["items"]!!.jsonArray.first().jsonObject
        val avatarId = runtime["avatar"]!!.jsonPrimitive.content
        val avatar = client.runtimeAvatar(binding, runtime["id"]!!.jsonPrimitive.content, avatarId)
        assertEquals("image/png", avatar.mime)
        assertEquals("cursor_expired", code { client.read(binding, listOf("conversations"), mapOf("cursor" to "p0.1")) })
    }

    @Test
    fun writesGiveReceiptsThatLookUpByMutationIdAndEventsFollow() {
        pair()
        val bootstrap = client.json.decodeFromJsonElement<Bootstrap>(client.read(binding, listOf("bootstrap")))
        val conversation = client.read(binding, listOf("conversations", "conv-1")).jsonObject
        // The conversation's revision is passed with the write as its precondition; the stale "99"
        // below gets revision_conflict.
        val revision = conversation["revision"]!!.jsonPrimitive.content
        // Events arrive on the stream's own thread, so a blocking queue hands them to the test
        // thread.
        val events = LinkedBlockingQueue<JsonObject>()
        // EventCursor filters the stream for this epoch; only events it returns (non-null) are
        // queued.
        val eventCursor = EventCursor(bootstrap.dataEpoch)
        // Streaming starts from the bootstrap's snapshot cursor, so events after the snapshot,
        // including this run's, are delivered.
        val subscription = client.streamEvents(binding, bootstrap.snapshotCursor, consume = { event ->
            eventCursor.accept(event)?.let(events::add)
        }, failed = {})

        val turn = buildJsonObject { put("text", "Write a haiku"); put("executionPolicyId", "desktop-task-coder-analysis") }
        assertEquals("revision_conflict", code { client.write(binding, listOf("conversations", "conv-1", "turns"), turn, MobileControlClient.newMutationId(), "99") })
        val mutationId = MobileControlClient.newMutationId()
        val raw = client.write(binding, listOf("conversations", "conv-1", "turns"), turn, mutationId, revision)
        validateMobileSchema("OperationReceipt", raw)
        val receipt = client.json.decodeFromJsonElement<OperationReceipt>(raw)
        // Comparing lists checks the action, status and mutation id in one assertion.
        assertEquals(listOf("createTurn", "applied", mutationId), listOf(receipt.action, receipt.status, receipt.clientMutationId))
        // The same mutation id is applied once: a resend gets the first receipt back.
        assertEquals(raw, client.write(binding, listOf("conversations", "conv-1", "turns"), turn, mutationId, revision))
        val lookup = client.read(binding, listOf("operations"), mapOf("clientMutationId" to mutationId))
        validateMobileSchema("OperationReceiptPage", lookup)
        assertEquals(receipt.operationId, lookup.jsonObject["items"]!!.jsonArray.single().jsonObject["operationId"]!!.jsonPrimitive.content)

        // The run is carried to its end; its artifact downloads with the declared hash.
        var finished: Run? = null
        while (finished == null) {
            // Waits up to 10 s per event; the !! fails the test if none comes in time.
            val event = events.poll(10, TimeUnit.SECONDS)!!
            if (event["type"]!!.jsonPrimitive.content == "run.updated") {
                validateMobileSchema("Run", event["payload"]!!)
                // Stays null until a run.updated reports success, so the loop skips other events
                // and earlier run states.
                finished = client.json.decodeFromJsonElement<Run>(event["payload"]!!).takeIf { it.status == "succeeded" }
            }
        }
        subscription.close()
        // The finished run is the one the write's receipt refers to.
        assertEquals(receipt.resultRef!!.runId, finished.runId)
        val artifactJson = client.read(binding, listOf("artifacts", finished.artifacts.single().id))
        validateMobileSchema("Artifact", artifactJson)
        val artifact = client.json.decodeFromJsonElement<Artifact>(artifactJson)
        val bytes = ByteArrayOutputStream().also { client.downloadArtifact(binding, artifact, it) }.toByteArray()
        assertTrue(bytes.decodeToString().contains("Write a haiku"))
        // The SHA-256 of the downloaded bytes, as lowercase hex with two digits per byte, must
        // equal the artifact's declared hash.
        assertEquals(artifact.sha256, MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
        assertEquals("cursor_expired", code {
            // The stream reports its failure through the failed callback on another thread; the
            // queue carries it back so it can be thrown inside code.
            val failure = LinkedBlockingQueue<MobileApiException>()
            client.streamEvents(binding, "cur-999999", consume = {}, failed = failure::add)
            throw failure.poll(10, TimeUnit.SECONDS)!!
        })
    }

    @Test
    fun schemaTableRefusesMalformedReplies() {
        pair()
        val bootstrap = client.read(binding, listOf("bootstrap")).jsonObject
        // A null snapshotRevision still passes the Bootstrap schema.
        validateMobileSchema("Bootstrap", JsonObject(bootstrap + ("snapshotRevision" to JsonNull)))
        // Each variant alters one field: another protocol version, no limits, a revision with a
        // leading zero, a serverTime that is not a time; all must be refused.
        for (bad in listOf(
            JsonObject(bootstrap + ("protocolVersion" to JsonPrimitive("mobile-control/2.0"))),
            JsonObject(bootstrap - "limits"),
            JsonObject(bootstrap + ("grantRevision" to JsonPrimitive("007"))),
            JsonObject(bootstrap + ("serverTime" to JsonPrimitive("yesterday"))),
        )) assertEquals("protocol_incompatible", code { validateMobileSchema("Bootstrap", bad) })
        val event = buildJsonObject {
            put("eventId", "e:1"); put("dataEpoch", "e"); put("spaceChangeSeq", "1"); put("type", "conversation.renamed")
            put("resourceRef", buildJsonObject { put("type", "conversation"); put("id", "c") }); put("payload", buildJsonObject {})
        }
        // This event, given to a fresh EventCursor of the same epoch, is refused with
        // cursor_expired.
        assertEquals("cursor_expired", code { EventCursor("e").accept(StreamEvent("", null, event.toString())) })
        // A run.updated event without a payload is refused.
        assertEquals("protocol_incompatible", code { validateMobileSchema("Event", JsonObject(event + ("type" to JsonPrimitive("run.updated")) - "payload")) })
        // Setting title and pinned in one patch is refused, while a patch that clears only
        // projectId is accepted.
        assertEquals("protocol_incompatible", code { validateMobileSchema("PatchConversationInput", buildJsonObject { put("title", "a"); put("pinned", true) }) })
        assertNull(runCatching { validateMobileSchema("PatchConversationInput", buildJsonObject { put("projectId", JsonNull) }) }.exceptionOrNull())
        val avatarId = client.read(binding, listOf("runtimes")).jsonObject["items"]!!.jsonArray.first().jsonObject["avatar"]!!.jsonPrimitive.content
        val avatar = client.read(binding, listOf("runtimes", "rt-coder", "avatars", avatarId)).jsonObject
        // The avatar as read passes; the same reply with a different sha256 is refused as
        // protocol_incompatible.
        verifyRuntimeAvatar(avatar, "rt-coder", avatarId)
        assertEquals("protocol_incompatible", code {
            verifyRuntimeAvatar(JsonObject(avatar + ("sha256" to JsonPrimitive("0".repeat(64)))), "rt-coder", avatarId)
        })
    }
}
