/*
 * Identifies the cached record a ciphertext belongs to and encodes it as the AES-GCM associated
 * data. A payload moved to another namespace, record kind, resource, revision or field then fails
 * authentication.
 */
package one.agents.mobile.local

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

data class CacheAssociatedData(
    val namespaceId: String,
    val recordKind: String,
    val resourceId: String,
    val revision: String,
    val field: String = "payload"
) {
    init {
        // Invalid namespace ids and blank parts are rejected at construction, so encode never sees
        // an empty value.
        CacheNamespaceId.requireValid(namespaceId)
        require(
            recordKind.isNotBlank() &&
                resourceId.isNotBlank() &&
                revision.isNotBlank() &&
                field.isNotBlank()
        )
    }

    // Each value is written as a length-prefixed UTF-8 string
    fun encode(): ByteArray {
        // The fixed label comes first. Length prefixes keep the boundaries unambiguous, so ("ab",
        // "c") and ("a", "bc") encode differently.
        val labelledValues = listOf(
            "agents-one-mobile-cache-aad-v1",
            namespaceId,
            recordKind,
            resourceId,
            revision,
            field
        )
        return ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { output ->
                labelledValues.forEach { value ->
                    val bytes = value.toByteArray(Charsets.UTF_8)
                    // writeInt emits four big-endian bytes, so "rev1" is written as the length 4
                    // followed by its four bytes.
                    output.writeInt(bytes.size)
                    output.write(bytes)
                }
            }
            buffer.toByteArray()
        }
    }
}
