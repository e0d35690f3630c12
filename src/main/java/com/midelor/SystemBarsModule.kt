/*
 * Lets JavaScript switch the status and navigation bar icons between dark and light on the current
 * activity's window.
 */
package com.midelor

import androidx.core.view.WindowInsetsControllerCompat

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SystemBarsModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "SystemBars"

    @ReactMethod
    fun setIconStyle(darkIcons: Boolean) {
        // Window changes must run on the UI thread, and the call does nothing when no activity is
        // attached.
        reactApplicationContext.runOnUiQueueThread {
            val window = reactApplicationContext.currentActivity?.window ?: return@runOnUiQueueThread
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            // True selects the light bar appearance, which draws dark icons.
            controller.isAppearanceLightStatusBars = darkIcons
            controller.isAppearanceLightNavigationBars = darkIcons
        }
    }
}
