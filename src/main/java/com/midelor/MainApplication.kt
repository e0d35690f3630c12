/*
 * Sets up the app process for React Native. The React host is created lazily from the autolinked
 * packages plus the app's own module packages. onCreate installs the DNS resolver before React
 * Native is loaded.
 */
package com.midelor

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

  /**
   * Created on first access, using the packages list built below.
   */
  override val reactHost: ReactHost by lazy {
    DefaultReactHost.getDefaultReactHost(
      applicationContext,
      PackageList(this).packages.apply {
        add(AppVersionPackage())
        add(LocalDataPackage())
        add(PushNotificationsPackage())
        add(ScreenOrientationPackage())
        add(SystemBarsPackage())
        add(OwnNamesPackage())
        add(ApplicationUpdatePackage())
        add(SiteBrowserPackage())
        add(SessionKeyPackage())
        add(AvatarPickerPackage())
      },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Install the resolver before React Native builds its network client.
    OwnNames.install(
      this,
      baked = "https://site.example,https://site.example".split(','),
    )
    // Runs after OwnNames.install, so the client factory set there is already in place.
    loadReactNative(this)
  }
}
