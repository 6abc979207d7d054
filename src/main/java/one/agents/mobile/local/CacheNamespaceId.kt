/*
 * Derives a namespace id by hashing a versioned label, a normalized endpoint and identity fields
 * into a 64-character lowercase hex string, which requireValid checks for.
 */
package one.agents.mobile.local

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.URI
import java.security.MessageDigest
import java.util.Locale

@JvmInline
value class CacheNamespaceId(val value: String) {
    companion object {
        /**
         * Every input change, including grantRevision, yields a different id.
         */
        fun from(
            endpoint: String,
            ownerId: String,
            spaceId: String,
            deviceId: String,
            grantRevision: String,
        ): CacheNamespaceId {
            val normalizedEndpoint = normalizeEndpoint(endpoint)
            val fields = listOf(
                "agents-one-mobile-cache-namespace-v1",
                normalizedEndpoint,
                ownerId,
                spaceId,
                deviceId,
                grantRevision,
            )
            // Skips the label and endpoint, so ownerId, spaceId, deviceId and grantRevision must
            // be non-blank; the endpoint is checked in normalizeEndpoint instead.
            require(fields.drop(2).all { it.isNotBlank() })
            val bytes = ByteArrayOutputStream().use { buffer ->
                DataOutputStream(buffer).use { output ->
                    fields.forEach { field ->
                        val encoded = field.toByteArray(Charsets.UTF_8)
                        // A length prefix keeps field boundaries unambiguous: "ab","c" and
                        // "a","bc" encode differently.
                        output.writeInt(encoded.size)
                        output.write(encoded)
                    }
                }
                buffer.toByteArray()
            }
            // Each byte formats as two hex digits, so 32 bytes give 64 characters.
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { byte -> "%02x".format(Locale.ROOT, byte) }
            return CacheNamespaceId(digest)
        }

        internal fun requireValid(value: String): CacheNamespaceId {
            require(Regex("^[a-f0-9]{64}$").matches(value))
            return CacheNamespaceId(value)
        }

        private fun normalizeEndpoint(value: String): String {
            val uri = URI(value.trim()).normalize()
            // Rejects relative URIs, URIs without a host and URIs with user info; malformed text
            // already throws in the URI constructor.
            require(uri.isAbsolute && uri.host != null && uri.userInfo == null)
            require(uri.scheme.equals("https", ignoreCase = true) ||
                uri.scheme.equals("http", ignoreCase = true))
            val path = uri.rawPath.orEmpty().trimEnd('/')
            val query = uri.rawQuery?.let { "?$it" }.orEmpty()
            return "${uri.scheme.lowercase(Locale.ROOT)}://${uri.rawAuthority.lowercase(Locale.ROOT)}$path$query"
        }
    }
}
