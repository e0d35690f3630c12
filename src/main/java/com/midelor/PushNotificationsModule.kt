/*
 * A React Native bridge to Firebase Cloud Messaging. It reports whether push can work (Firebase
 * config, Play services, notification permission), fetches or deletes the FCM token, and ensures a
 * notification channel. It also hands notification taps to JS through PushIntents, either as a
 * one-time initial payload or as device events. Each check is computed fresh on every call, so
 * nothing here holds state.
 */
package com.midelor

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

// Firebase Cloud Messaging bridge for the JS layer.
class PushNotificationsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "PushNotifications"

  @ReactMethod
  fun getCapability(promise: Promise) {
    val capability = Arguments.createMap()
    capability.putString("platform", "fcm")

    // The first failing check sets availability, in this order: Firebase config, then Play
    // services. Permission is reported in every branch.
    if (!isFirebaseConfigured()) {
      capability.putString("availability", "provider_not_configured")
      capability.putString("permission", permissionState())
    } else if (!hasGooglePlayServices()) {
      capability.putString("availability", "google_services_unavailable")
      capability.putString("permission", permissionState())
    } else {
      capability.putString("availability", "available")
      capability.putString("permission", permissionState())
    }

    promise.resolve(capability)
  }

  @ReactMethod
  fun getToken(promise: Promise) {
    if (!isFirebaseConfigured()) {
      promise.reject("push_provider_not_configured", "Firebase is not configured for this build.")
      return
    }
    if (!hasGooglePlayServices()) {
      promise.reject("push_google_services_unavailable", "Compatible Google Play services are unavailable.")
      return
    }
    if (permissionState() != "granted") {
      promise.reject("push_permission_denied", "Notification permission has not been granted.")
      return
    }

    try {
      val messaging = FirebaseMessaging.getInstance()
      // Turns auto-init back on, since disable() turns it off.
      messaging.setAutoInitEnabled(true)
      messaging.token.addOnCompleteListener { task ->
        if (task.isSuccessful && !task.result.isNullOrBlank()) {
          promise.resolve(task.result)
        } else {
          promise.reject("push_token_unavailable", task.exception)
        }
      }
    } catch (error: Throwable) {
      // Catches anything thrown while setting up, for example by getInstance, and turns it into a
      // rejection instead of a crash.
      promise.reject("push_token_unavailable", error)
    }
  }

  @ReactMethod
  fun ensureChannel(name: String, promise: Promise) {
    NotificationChannels.ensure(reactApplicationContext, name)
    promise.resolve(null)
  }

  /** The pending push notification tap (if any), handed over only once. */
  @ReactMethod
  fun getInitialNotification(promise: Promise) {
    // take() clears the slot, so a second call resolves null.
    val payload = PushIntents.take()
    if (payload == null) {
      promise.resolve(null)
      return
    }
    val map = Arguments.createMap()
    payload.forEach { (key, value) -> map.putString(key, value) }
    promise.resolve(map)
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Only the tap event registers a listener, and other event names are ignored.
    if (eventName != PRESSED) return
    // There is a single slot, so each registration replaces the previous listener.
    PushIntents.listen { payload ->
      val map = Arguments.createMap()
      payload.forEach { (key, value) -> map.putString(key, value) }
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(PRESSED, map)
    }
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Any positive count clears the single listener, however many addListener calls came before.
    if (count > 0) PushIntents.listen(null)
  }

  @ReactMethod
  fun disable(promise: Promise) {
    // Without Firebase there is no token to remove, so the call counts as done.
    if (!isFirebaseConfigured()) {
      promise.resolve(null)
      return
    }

    try {
      val messaging = FirebaseMessaging.getInstance()
      messaging.setAutoInitEnabled(false)
      // The promise settles only after token deletion finishes.
      messaging.deleteToken().addOnCompleteListener { task ->
        if (task.isSuccessful) {
          promise.resolve(null)
        } else {
          promise.reject("push_disable_failed", task.exception)
        }
      }
    } catch (error: Throwable) {
      promise.reject("push_disable_failed", error)
    }
  }

  companion object {
    const val PRESSED = "pushNotificationPressed"
  }

  private fun isFirebaseConfigured(): Boolean {
    // Either an initialized FirebaseApp exists or the google_app_id string resource is present;
    // getIdentifier returns 0 when the resource is missing.
    if (FirebaseApp.getApps(reactApplicationContext).isNotEmpty()) return true
    return reactApplicationContext.resources.getIdentifier(
      "google_app_id",
      "string",
      reactApplicationContext.packageName,
    ) != 0
  }

  private fun hasGooglePlayServices(): Boolean {
    return GoogleApiAvailability.getInstance()
      .isGooglePlayServicesAvailable(reactApplicationContext) == ConnectionResult.SUCCESS
  }

  private fun permissionState(): String {
    // Before Android 13 there is no runtime notification permission, so the answer is always
    // "granted".
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "granted"
    val granted = ContextCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    return if (granted) "granted" else "not_granted"
  }
}
