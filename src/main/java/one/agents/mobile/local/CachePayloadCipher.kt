/*
 * Encrypts and decrypts payloads under a namespace key, binding caller-supplied associated data.
 */
package one.agents.mobile.local

import java.io.IOException

/** Encrypts and decrypts cache payloads per namespace. */
interface CachePayloadCipher {
    /**
     * By default reports true without checking any key.
     */
    @Throws(CacheCipherException.KeyUnavailable::class)
    fun hasNamespaceKey(namespaceId: String): Boolean = true

    @Throws(
        IOException::class,
        CacheCipherException.CryptoFailure::class,
        CacheCipherException.KeyUnavailable::class,
    )
    fun encrypt(namespaceId: String, plaintext: ByteArray, associatedData: ByteArray): ByteArray
    fun decrypt(namespaceId: String, envelope: ByteArray, associatedData: ByteArray): ByteArray
    /**
     * Removes the key for that namespace.
     */
    fun deleteNamespaceKey(namespaceId: String)
}
