/*
 * Stands in for the device keystore: a JCA provider named AndroidKeyStore that holds its entries in
 * memory for the run. It has what SessionKey calls: load, alias lookup and deletion, key and
 * certificate reads, and an EC key-pair generator that stores the new pair under the alias and on
 * the curve of the KeyGenParameterSpec it is given.
 */
package com.midelor.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Registers a store and an EC generator that share one static map, so a pair generated under an
 * alias is what the store reads back.
 */
class AndroidKeyStore : Provider("AndroidKeyStore", "1", "The device keystore, in memory") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
  }

  /** A certificate that only carries its key, as SessionKey reads it. */
  class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    override fun getEncoded(): ByteArray = key.encoded
    override fun verify(key: PublicKey) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
    override fun toString() = "KeyCertificate($key)"
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.public?.let(::KeyCertificate)
    override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineAliases() = Collections.enumeration(entries.keys)
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
  }

  class Generator : KeyPairGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

    /**
     * Only the spec's alias and curve are used, its purposes and authentication rules are ignored,
     * and the private key's bytes can be read, unlike the device keystore.
     */
    override fun generateKeyPair(): KeyPair =
      KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }
        .generateKeyPair()
        .also { entries[spec.keystoreAlias] = it }
  }

  companion object {
    private val entries = ConcurrentHashMap<String, KeyPair>()

    fun install() {
      if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
    }
  }
}
