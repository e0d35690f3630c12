/*
 * Gives JavaScript one call that wipes the WebView's cookies, web storage, cache, form data and
 * history on the UI thread. It then settles the promise with null on success, or rejects it with
 * the error on failure.
 */
package com.midelor

import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class LocalDataModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "LocalData"

  @ReactMethod
  fun clearWebViewData(promise: Promise) {
    // The WebView below has to be created on the UI thread, so all the steps run there.
    reactApplicationContext.runOnUiQueueThread {
      try {
        val cookies = CookieManager.getInstance()
        // No callback is passed, so removal is not awaited; flush then writes the cookie store to
        // disk.
        cookies.removeAllCookies(null)
        cookies.flush()
        WebStorage.getInstance().deleteAllData()
        // A throwaway WebView clears the shared cache, form data and history.
        WebView(reactApplicationContext).apply {
          clearCache(true)
          clearFormData()
          clearHistory()
          // Releases the temporary WebView once its clears are done.
          destroy()
        }
        promise.resolve(null)
      } catch (error: Throwable) {
        promise.reject("local_data_clear_failed", error)
      }
    }
  }
}
