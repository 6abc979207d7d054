/*
 * Manages a per-namespace SecretKey: callers either create it on demand, look it up without
 * creating, or remove it, with lookup failures surfacing as KeyUnavailable.
 */
package one.agents.mobile.local

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

/** Creates, looks up and deletes the cipher key of one namespace. */
interface CacheKeyProvider {
    /**
     * Returns the namespace key, creating one when none exists yet.
     */
    @Throws(CacheCipherException.KeyUnavailable::class)
    fun getOrCreate(namespaceId: String): SecretKey

    /** Returns the existing namespace cipher key or null. */
    @Throws(CacheCipherException.KeyUnavailable::class)
    fun getExisting(namespaceId: String): SecretKey?

    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
    )
    /**
     * Keystore and I/O failures propagate as their own exceptions rather than being wrapped.
     */
    fun delete(namespaceId: String)
}
