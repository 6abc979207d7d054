/*
 * Decodes each stream event's JSON data, checks it against the cursor's epoch, the supported
 * types, the schema and the frame's own id and type, then applies it and advances the cursor.
 * `lastSequence` and `lastEventId` are shared state that only move after `apply` returns, so if
 * `apply` throws, the cursor is unchanged and the same event is accepted again on replay. Events
 * at or below the last applied sequence are never passed to `apply`.
 */
package one.agents.mobile.net

import java.math.BigInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import one.agents.mobile.contract.supportedMobileEventType
import one.agents.mobile.contract.validateMobileSchema

/**
 * The strongly ordered event cursor: strictly increasing `spaceChangeSeq`, an event id encoding the data epoch
 * and sequence, and idempotent replay (already applied sequences are skipped).
 */
class EventCursor(private val epoch: String) {
    var lastEventId: String? = null
        private set
    /**
     * Starts at -1 so that the first event, sequence 0, is greater and gets applied.
     */
    private var lastSequence = BigInteger("-1")

    /**
     * Accepts a decoded event, returning it when applied now, or `null` when it is an idempotent duplicate
     * (the event is checked and [apply] is invoked before the cursor commits). Sequences are compared as BigInteger.
     */
    fun accept(event: StreamEvent, apply: (JsonObject) -> Unit = {}): JsonObject? {
        val payload = try {
            Json.parseToJsonElement(event.data).jsonObject
        } catch (e: Exception) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        // A missing or non-string `dataEpoch` throws `protocol_incompatible` inside `requireString`.
        // Only a string of a different epoch reports `cursor_expired` with 410.
        if (payload.requireString("dataEpoch") != epoch) throw MobileApiException("cursor_expired", 410)
        // `requireString` throws rather than returning null, so this `!!` and the later ones cannot
        // fail.
        if (!supportedMobileEventType(payload.requireString("type")!!)) throw MobileApiException("cursor_expired", 410)
        validateMobileSchema("Event", payload)
        val sequenceText = payload.requireString("spaceChangeSeq")!!
        // Only canonical unsigned decimals of at most 64 digits pass, so "007", "+7" and "-1" are
        // rejected and each sequence has one text form for the `eventId` comparison below.
        if (!DECIMAL_SEQUENCE.matches(sequenceText)) throw MobileApiException("protocol_incompatible", 0)
        val sequence = BigInteger(sequenceText)
        // The duplicate check runs before the id checks, so a replayed event whose ids mismatch
        // still returns null.
        if (sequence <= lastSequence) {
            return null // idempotent replay overlap: skip, already applied
        }
        val eventId = payload.requireString("eventId")!!
        // For example, epoch "e1" with sequence "42" requires the `eventId` "e1:42".
        if (eventId != "$epoch:$sequenceText") {
            throw MobileApiException("protocol_incompatible", 0)
        }
        // An empty frame id skips this check, and so does a null frame type below.
        if (event.id.isNotEmpty() && event.id != eventId) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        if (event.type != null && event.type != payload.requireString("type")) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        apply(payload)
        lastSequence = sequence
        lastEventId = eventId
        return payload
    }

    /**
     * A missing field, JSON null, number, boolean or nested value throws `protocol_incompatible`.
     */
    private fun JsonObject.requireString(name: String): String? {
        val value = this[name] as? JsonPrimitive
        if (value == null || !value.isString) throw MobileApiException("protocol_incompatible", 0)
        return value.content
    }

    private companion object {
        val DECIMAL_SEQUENCE = Regex("^(0|[1-9][0-9]{0,63})$")
    }
}
