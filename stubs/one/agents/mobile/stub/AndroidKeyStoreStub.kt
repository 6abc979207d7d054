/*
 * Stand-in for the Android Keystore, which exists only on a device: a plain JCA provider named
 * "AndroidKeyStore" that holds secret keys in memory for the life of the process. It offers the
 * two services AndroidKeystoreCacheKeyProvider asks for: a KeyStore (load, getKey, deleteEntry)
 * and an AES KeyGenerator initialised with a KeyGenParameterSpec, which stores each key it makes
 * under the spec's alias, as the device keystore does. install() registers it once per class
 * loader; tests and the start launcher call it so the project's key provider runs unchanged.
 */
package one.agents.mobile.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        putService(object : Service(this, "KeyStore", NAME, KeyStoreEngine::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = KeyStoreEngine()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesKeyGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesKeyGenerator()
        })
    }

    /** Secret keys by alias; only secret key entries exist, without certificates. */
    class KeyStoreEngine : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }

        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

        override fun engineSize(): Int = keys.size

        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("secret keys only")
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("secret keys only")

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCreationDate(alias: String): Date? = null

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("secret keys only")

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the keystore is not exportable")
    }

    /** Makes an AES key of the spec's size and stores it under the spec's alias. */
    class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val current = spec ?: throw IllegalStateException("not initialised")
            val bits = if (current.keySize > 0) current.keySize else 256
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[current.keystoreAlias] = key
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /**
         * Registers the provider, replacing one registered from another class loader (each
         * Robolectric sandbox loads its own copy of this class and of KeyGenParameterSpec).
         */
        fun install() {
            if (Security.getProvider(NAME)?.javaClass == AndroidKeyStoreStub::class.java) return
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStub())
        }
    }
}
