/*
 * A React Native module that switches the current activity between playback fullscreen and normal
 * portrait, and turns keep-screen-on on or off. Both methods post their work to the UI thread and
 * do nothing when no activity is attached.
 */
package com.midelor

import android.content.pm.ActivityInfo
import android.view.WindowManager

import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ScreenOrientationModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "ScreenOrientation"

  @ReactMethod
  fun setPlaybackFullscreen(fullscreen: Boolean) {
    // Window and orientation changes must run on the UI thread.
    reactApplicationContext.runOnUiQueueThread {
      val activity = reactApplicationContext.currentActivity ?: return@runOnUiQueueThread
      activity.requestedOrientation = if (fullscreen) {
        // Lets the sensor pick either landscape direction.
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      } else {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      }

      val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
      // Hidden bars can still appear briefly when the user swipes from the edge.
      controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      if (fullscreen) {
        controller.hide(WindowInsetsCompat.Type.systemBars())
      } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
      }
    }
  }

  @ReactMethod
  fun setPlaybackKeepAwake(keepAwake: Boolean) {
    reactApplicationContext.runOnUiQueueThread {
      val window = reactApplicationContext.currentActivity?.window ?: return@runOnUiQueueThread
      if (keepAwake) {
        // The flag belongs to this activity's window, so a new activity starts without it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }
  }
}
