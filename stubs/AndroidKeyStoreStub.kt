/*
 * STAND-IN for the phone's Android Keystore, a device facility that Robolectric (the app's host
 * here) lacks and that the UnifiedPush connector uses to keep its web-push keys. Only what the
 * connector calls: KeyStore "AndroidKeyStore" (load, containsAlias, getEntry) and KeyGenerator
 * "AES", which keeps the key it makes under the spec's alias. Keys live in memory, unprotected.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "stand-in for the Android Keystore") {
    private val secrets = ConcurrentHashMap<String, SecretKey>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    /** Registers it as the JCA provider "AndroidKeyStore", as the phone has it. */
    fun install() {
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = secrets.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = secrets.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secrets[alias]
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            secrets[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineDeleteEntry(alias: String) { secrets.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(secrets.keys)
        override fun engineSize() = secrets.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            // Only secret keys can be stored: any other key fails the cast, whereas the Android
            // Keystore also accepts private keys.
            secrets[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        /**
         * Certificate entries are refused here; the Android Keystore stores them.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Storing is silently ignored; the Android Keystore throws UnsupportedOperationException.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256

        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(bits) }.generateKey().also { secrets[alias] = it }
    }
}
