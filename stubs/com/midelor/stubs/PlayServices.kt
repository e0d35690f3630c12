/*
 * Stands in for Google Play services on the device, present unless the start's setting
 * -Dplay-services=absent says otherwise, and for the FCM registration that it runs: each
 * registration issues a new random token, which stays the app's token until it is deleted.
 * Firebase itself is the real SDK.
 */
package com.midelor.stubs

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
  @Implementation
  fun isGooglePlayServicesAvailable(context: Context): Int =
    if (System.getProperty("play-services") == "absent") ConnectionResult.SERVICE_MISSING else ConnectionResult.SUCCESS
}

@Implements(className = "com.google.firebase.messaging.GmsRpc", isInAndroidSdk = false)
class ShadowFcmRegistration {
  @Implementation
  fun getToken(): Task<String> = synchronized(Companion) {
    Tasks.forResult(token ?: UUID.randomUUID().toString().also { token = it })
  }

  @Implementation
  fun deleteToken(): Task<*> = synchronized(Companion) {
    token = null
    Tasks.forResult(null)
  }

  companion object {
    private var token: String? = null
  }
}
