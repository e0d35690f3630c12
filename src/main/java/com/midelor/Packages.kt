/*
 * Wraps each of the app's native modules in a React Native package. Every concrete class passes a
 * module constructor to ModulePackage. ModulePackage calls that constructor with the React context
 * whenever it is asked for modules, and it never supplies a view manager.
 */
package com.midelor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * A package that hands React Native one of the app's modules and no view managers.
 */
abstract class ModulePackage(
  private val create: (ReactApplicationContext) -> NativeModule,
) : ReactPackage {
  /**
   * The constructor reference runs on every call, so a package asked twice yields two separate
   * module instances.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(create(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}

class AppVersionPackage : ModulePackage(::AppVersionModule)

class LocalDataPackage : ModulePackage(::LocalDataModule)

class PushNotificationsPackage : ModulePackage(::PushNotificationsModule)

class ScreenOrientationPackage : ModulePackage(::ScreenOrientationModule)

class SystemBarsPackage : ModulePackage(::SystemBarsModule)

class OwnNamesPackage : ModulePackage(::OwnNamesModule)

class ApplicationUpdatePackage : ModulePackage(::ApplicationUpdateModule)

class SiteBrowserPackage : ModulePackage(::SiteBrowserModule)

class SessionKeyPackage : ModulePackage(::SessionKeyModule)

class AvatarPickerPackage : ModulePackage(::AvatarPickerModule)
