/*
 * Opens an HTTPS link from JavaScript in an external browser, resolving once the activity starts
 * and rejecting with a coded error otherwise. It probes with a placeholder link to find activities
 * that accept any host and belong to another app. The user's default handler is chosen when it is
 * among them, else the first candidate. That package is pinned on the real intent, so host-bound
 * apps cannot claim the link.
 */
package com.midelor

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SiteBrowserModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "SiteBrowser"

    @ReactMethod
    fun open(value: String, promise: Promise) {
        val source = Uri.parse(value)
        // For example, http links, mailto links and https links without a host are all rejected.
        if (source.scheme != "https" || source.host.isNullOrBlank()) {
            promise.reject("invalid_site_url", "Only HTTPS website links can be opened.")
            return
        }
        val manager = reactApplicationContext.packageManager
        // A generic link finds real browsers rather than apps bound to particular hosts.
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val browsers = manager.queryIntentActivities(
            probe,
            PackageManager.MATCH_DEFAULT_ONLY or PackageManager.GET_RESOLVED_FILTER
        ).filter {
            // GET_RESOLVED_FILTER fills in the filter. Zero data authorities means the activity is
            // not tied to particular hosts, and excluding this app keeps it from reopening itself.
            it.filter?.countDataAuthorities() == 0 &&
                it.activityInfo.packageName != reactApplicationContext.packageName
        }
        val defaultPackage = manager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo
            ?.packageName
        // If the default resolves to a chooser or an excluded app, no candidate matches and the
        // first candidate is used.
        val selected = browsers.firstOrNull { it.activityInfo.packageName == defaultPackage }
            ?: browsers.firstOrNull()
        if (selected == null) {
            promise.reject("browser_unavailable", "No browser can open the website.")
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, source)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setPackage(selected.activityInfo.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            reactApplicationContext.startActivity(intent)
            promise.resolve(null)
        } catch (error: ActivityNotFoundException) {
            promise.reject("browser_unavailable", "The browser is no longer available.", error)
        } catch (error: SecurityException) {
            promise.reject("browser_refused", "The browser refused the website link.", error)
        }
    }
}
