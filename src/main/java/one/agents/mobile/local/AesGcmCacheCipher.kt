/*
 * Encrypts and decrypts cache payloads with AES-GCM, using one key per namespace from a
 * CacheKeyProvider. Output is an envelope of MAGIC, the 12-byte nonce and the ciphertext with its
 * tag. Callers must pass the same associated data to encrypt and decrypt. A different value, the
 * wrong key or any changed byte surfaces as AuthenticationFailed. Every namespace id is validated
 * before any key lookup, and all failures are rethrown as CacheCipherException subtypes, so
 * callers handle one sealed hierarchy.
 */
package one.agents.mobile.local

import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

class AesGcmCacheCipher internal constructor(
    private val keys: CacheKeyProvider
) : CachePayloadCipher {
    /**
     * The public constructor binds the Android Keystore provider; the internal one accepts any
     * CacheKeyProvider.
     */
    constructor() : this(AndroidKeystoreCacheKeyProvider())

    /**
     * Uses getExisting rather than getOrCreate, so checking never asks the provider to create a
     * key.
     */
    override fun hasNamespaceKey(namespaceId: String): Boolean =
        keys.getExisting(CacheNamespaceId.requireValid(namespaceId).value) != null

    override fun encrypt(
        namespaceId: String,
        plaintext: ByteArray,
        associatedData: ByteArray
    ): ByteArray {
        CacheNamespaceId.requireValid(namespaceId)
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, so the cipher picks a fresh nonce on each init. The namespace key
            // is created on the first encrypt.
            cipher.init(Cipher.ENCRYPT_MODE, keys.getOrCreate(namespaceId))
            // Associated data must be supplied before doFinal, or it is not covered by the tag.
            cipher.updateAAD(associatedData)
            val nonce = cipher.iv
            // decrypt reads exactly IV_BYTES after MAGIC, so a nonce of any other length would
            // make the envelope unreadable.
            if (nonce.size != IV_BYTES) {
                throw CacheCipherException.CryptoFailure(
                    IllegalStateException("unexpected_gcm_iv_length")
                )
            }
            // Envelope layout: MAGIC || IV || ciphertext with appended GCM tag
            return ByteArrayOutputStream(MAGIC.size + IV_BYTES + plaintext.size + TAG_BYTES)
                .use { output ->
                    output.write(MAGIC)
                    output.write(nonce)
                    output.write(cipher.doFinal(plaintext))
                    output.toByteArray()
                }
        } catch (caught: CacheCipherException) {
            // Rethrown as-is so the broader catches below do not wrap KeyUnavailable or the IV
            // check inside CryptoFailure.
            throw caught
        } catch (caught: GeneralSecurityException) {
            throw CacheCipherException.CryptoFailure(caught)
        } catch (caught: RuntimeException) {
            throw CacheCipherException.CryptoFailure(caught)
        }
    }

    override fun decrypt(
        namespaceId: String,
        envelope: ByteArray,
        associatedData: ByteArray
    ): ByteArray {
        CacheNamespaceId.requireValid(namespaceId)
        // The minimum is 4 + 12 + 16 = 32 bytes, an empty plaintext's ciphertext plus tag. Shorter
        // input or a wrong prefix is rejected before any key lookup.
        if (
            envelope.size < MAGIC.size + IV_BYTES + TAG_BYTES ||
            !envelope.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)
        ) {
            throw CacheCipherException.InvalidEnvelope()
        }
        val nonceStart = MAGIC.size
        val ciphertextStart = nonceStart + IV_BYTES
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // decrypt never creates a key. A missing namespace key means nothing encrypted under
            // that namespace can be read.
            val key = keys.getExisting(namespaceId)
                ?: throw CacheCipherException.KeyUnavailable(
                    IllegalStateException("cache_key_missing")
                )
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(
                    TAG_BITS,
                    envelope.copyOfRange(nonceStart, ciphertextStart)
                )
            )
            cipher.updateAAD(associatedData)
            // doFinal checks the tag over the ciphertext and associated data, and returns no
            // plaintext unless it matches.
            cipher.doFinal(envelope.copyOfRange(ciphertextStart, envelope.size))
        } catch (error: AEADBadTagException) {
            // This catch must stay ahead of GeneralSecurityException, its superclass, or tampering
            // would be reported as CryptoFailure.
            throw CacheCipherException.AuthenticationFailed(error)
        } catch (caught: CacheCipherException) {
            throw caught
        } catch (caught: GeneralSecurityException) {
            throw CacheCipherException.CryptoFailure(caught)
        } catch (caught: RuntimeException) {
            throw CacheCipherException.CryptoFailure(caught)
        }
    }

    override fun deleteNamespaceKey(namespaceId: String) {
        CacheNamespaceId.requireValid(namespaceId)
        try {
            // Any failure, including a keystore load error, is reported as KeyUnavailable.
            keys.delete(namespaceId)
        } catch (error: Exception) {
            throw CacheCipherException.KeyUnavailable(error)
        }
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        /**
         * Must equal TAG_BITS / 8 (128 / 8 = 16) so the size checks match the tag GCM appends.
         */
        const val TAG_BYTES = 16

        val MAGIC = byteArrayOf('A'.code.toByte(), 'O'.code.toByte(), 'C'.code.toByte(), 1)
    }
}
