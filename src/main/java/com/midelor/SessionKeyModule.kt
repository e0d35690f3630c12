/*
 * Exposes SessionKey to JavaScript, where both methods resolve and never reject, with null meaning
 * the key or signature was unavailable.
 */
package com.midelor

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SessionKeyModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "UaflixSessionKey"

    @ReactMethod
    fun publicJwk(promise: Promise) {
        val jwk = SessionKey.publicJwk()
        if (jwk == null) {
            promise.resolve(null)
            return
        }
        // Adds the fixed kty and crv members for a P-256 key.
        promise.resolve(Arguments.createMap().apply {
            putString("kty", "EC")
            putString("crv", "P-256")
            putString("x", jwk.x)
            putString("y", jwk.y)
        })
    }

    @ReactMethod
    fun sign(signingInput: String, promise: Promise) {
        // Resolves with the base64url signature string, or null.
        promise.resolve(SessionKey.sign(signingInput))
    }
}
