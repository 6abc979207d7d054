/*
 * Validates a runtime avatar element against the schema, checks it has the expected runtime and
 * avatar ids, decodes its Base64, then checks size, canonical encoding, declared SHA-256 and the
 * content-derived id. It returns the mime and bytes. Any exception inside, from schema, decoding
 * or `require`, becomes `protocol_incompatible` with status 0.
 */
package one.agents.mobile.net

import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import one.agents.mobile.contract.RuntimeAvatar
import one.agents.mobile.contract.validateMobileSchema

/**
 * Caps the decoded byte count, not the Base64 text length.
 */
internal const val RUNTIME_AVATAR_MAX_BYTES = 525_000

/** Bounds, decodes, and verifies a `RuntimeAvatar`: declared ids, size and content hash plus the self-verifying id
 * (`ava-…` = SHA-256 over `mime+"\0"` and the raw bytes), failing closed on any tampered field. */
fun verifyRuntimeAvatar(raw: JsonElement, runtimeId: String, avatarId: String): RuntimeAvatarBytes {
    return try {
        validateMobileSchema("RuntimeAvatar", raw)
        val avatar = Json.decodeFromJsonElement(RuntimeAvatar.serializer(), raw)
        require(avatar.runtimeId == runtimeId && avatar.id == avatarId)
        val bytes = Base64.getDecoder().decode(avatar.base64)
        require(
            bytes.isNotEmpty() &&
                bytes.size <= RUNTIME_AVATAR_MAX_BYTES &&
                bytes.size.toLong() == avatar.sizeBytes
        )
        // Re-encoding must reproduce the input exactly, so only one text form is accepted for
        // given bytes.
        require(Base64.getEncoder().encodeToString(bytes) == avatar.base64)
        require(bytes.sha256Hex() == avatar.sha256)
        // The mime is UTF-8 encoded, followed by a zero byte and the image bytes, and the result
        // is hashed in one pass.
        require("ava-" + (avatar.mime + "\u0000").toByteArray().plus(bytes).sha256Hex() == avatarId)
        RuntimeAvatarBytes(avatar.mime, bytes)
    } catch (e: Exception) {
        throw MobileApiException("protocol_incompatible", 0)
    }
}

private fun ByteArray.sha256Hex(prefix: ByteArray = ByteArray(0)): String {
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(prefix)
    digest.update(this)
    // Masking with 0xff makes negative bytes print as two hex digits, for example -1 as "ff".
    return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
