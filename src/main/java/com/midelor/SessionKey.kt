/*
 * Keeps one P-256 signing key pair in the Android Keystore under a fixed alias, creating it on
 * first use. It exposes the public point as JWK coordinates and signs caller text with
 * SHA256withECDSA. Both public methods fetch the key under one lock, so two first calls cannot
 * both generate a key, and they return null on any exception.
 */
package com.midelor

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

internal object SessionKey {
    data class PublicJwk(val x: String, val y: String)

    /**
     * Guards only keystore lookup and generation; hashing and signing run outside the lock once
     * the key is fetched.
     */
    private val lock = Any()

    fun publicJwk(): PublicJwk? = try {
        synchronized(lock) { loadOrCreate() }?.let { (_, publicKey) ->
            PublicJwk(
                x = base64Url(JwsEncoding.fixedLength(publicKey.w.affineX)),
                y = base64Url(JwsEncoding.fixedLength(publicKey.w.affineY)),
            )
        }
    } catch (_: Exception) {
        null
    }

    fun sign(signingInput: String): String? = try {
        synchronized(lock) { loadOrCreate() }?.let { (privateKey, _) ->
            val signature = Signature.getInstance("SHA256withECDSA").apply {
                initSign(privateKey)
                update(signingInput.toByteArray(Charsets.UTF_8))
            }
            // The provider returns a DER-encoded signature, which JwsEncoding.derToRaw converts
            // before encoding.
            base64Url(JwsEncoding.derToRaw(signature.sign()))
        }
    } catch (_: Exception) {
        null
    }

    private fun loadOrCreate(): Pair<PrivateKey, ECPublicKey>? {
        // load(null) must run before the AndroidKeyStore provider can be queried.
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        loaded(store)?.let { return it }
        // An incomplete entry is dropped and a fresh key pair generated in its place.
        if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS)
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).apply {
            initialize(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false)
                    .build()
            )
            generateKeyPair()
        }
        // Reads back from the store rather than using the generated pair, so a failed read still
        // gives null.
        return loaded(store)
    }

    private fun loaded(store: KeyStore): Pair<PrivateKey, ECPublicKey>? {
        val privateKey = store.getKey(ALIAS, null) as? PrivateKey ?: return null
        // A key without a certificate, or one that is not EC, counts as incomplete and gives null.
        val publicKey = store.getCertificate(ALIAS)?.publicKey as? ECPublicKey ?: return null
        return privateKey to publicKey
    }

    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private const val ALIAS = "uaflix-session-key"
    private const val KEYSTORE = "AndroidKeyStore"
}
