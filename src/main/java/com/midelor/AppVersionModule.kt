/*
 * Exposes a module named AppVersion to JavaScript, whose only method resolves with a version
 * string written into this code rather than read from the installed package.
 */
package com.midelor

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Reports the application's version to JavaScript.
 */
class AppVersionModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "AppVersion"

  @ReactMethod
  fun getVersion(promise: Promise) {
    promise.resolve("1.0.24")
  }
}
