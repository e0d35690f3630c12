package com.midelor

import android.content.Intent
import android.os.Bundle
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // The splash screen must be installed before super.onCreate.
    installSplashScreen()
    // super.onCreate restores saved fragments, so the factory has to be set before it.
    supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
    super.onCreate(savedInstanceState)
    // The launch intent may carry a notification payload.
    PushIntents.arrived(payloadOf(intent))
  }

  override fun onNewIntent(intent: Intent) {
    // Without setIntent, getIntent would keep returning the launch intent.
    super.onNewIntent(intent)
    // Keep the activity's intent current for later reads.
    setIntent(intent)
    PushIntents.arrived(payloadOf(intent))
  }

  /**
   * Only string extras under PushIntents.KEYS are kept. Missing or non-string values are dropped,
   * and no extras gives an empty map.
   */
  private fun payloadOf(intent: Intent?): Map<String, String> =
    intent?.extras?.let { extras ->
      PushIntents.KEYS
        .mapNotNull { key -> extras.getString(key)?.let { key to it } }
        .toMap()
    } ?: emptyMap()

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "MideLor"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)
}
