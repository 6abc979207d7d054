/*
 * Keeps one AES-256 GCM key per cache namespace in the Android Keystore, addressed by a fixed
 * prefix plus the namespace id. Each call loads the keystore afresh, and no state is held between
 * calls. getOrCreate reuses a stored key or generates one, getExisting only reads, and delete
 * removes the entry.
 */
package one.agents.mobile.local

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class AndroidKeystoreCacheKeyProvider : CacheKeyProvider {
    override fun getOrCreate(namespaceId: String): SecretKey {
        val alias = alias(namespaceId)
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEYSTORE
            )
            generator.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build()
            )
            return generator.generateKey()
        } catch (error: Exception) {
            // Any exception, checked or not, is wrapped as KeyUnavailable.
            throw CacheCipherException.KeyUnavailable(error)
        }
    }

    override fun getExisting(namespaceId: String): SecretKey? = try {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        keyStore.getKey(alias(namespaceId), null) as? SecretKey
    } catch (error: Exception) {
        throw CacheCipherException.KeyUnavailable(error)
    }

    override fun delete(namespaceId: String) {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // Exceptions here propagate unwrapped; AesGcmCacheCipher.deleteNamespaceKey wraps them as
        // KeyUnavailable.
        keyStore.deleteEntry(alias(namespaceId))
    }

    /**
     * The prefix is fixed, so distinct namespace ids always map to distinct aliases.
     */
    private fun alias(namespaceId: String): String = ALIAS_PREFIX + namespaceId

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val ALIAS_PREFIX = "agents-one-mobile-cache-v1-"
    }
}
