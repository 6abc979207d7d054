/*
 * Sealed hierarchy of cache cryptography errors, each with a fixed message code. Only
 * InvalidEnvelope carries no cause.
 */
package one.agents.mobile.local

sealed class CacheCipherException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause) {
    class KeyUnavailable(cause: Throwable) :
        CacheCipherException("cache_key_unavailable", cause)

    class AuthenticationFailed(cause: Throwable) :
        CacheCipherException("cache_ciphertext_authentication_failed", cause)

    class CryptoFailure(cause: Throwable) :
        CacheCipherException("cache_cryptography_failed", cause)

    /**
     * Raised for malformed envelopes before any key lookup or cryptography runs.
     */
    class InvalidEnvelope :
        CacheCipherException("cache_ciphertext_invalid")
}
