package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * The packages that autolinking finds, as React Native's Gradle plugin generates this class in every
 * app build. No autolinked library here brings a package of its own, so it holds React Native's.
 */
class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
