/*
 * Stands in for React Native's native runtime, which has no JVM build: a host and a surface with no
 * JavaScript engine. The host keeps the packages that MainApplication hands it and creates their
 * modules on demand, runs one context whose UI queue is the main looper, passes the activity's
 * lifecycle, results and intents to that context, and hands the events that modules emit to the
 * console. The shadows replace what needs native code: the default host, SoLoader, the new
 * architecture's native loads and feature flags, and JNI-backed maps and arrays.
 */
package com.midelor.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.MemoryPressureRouter
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.common.LifecycleState
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.devsupport.ReleaseDevSupportManager
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.internal.bolts.Task
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The one host of the run, as the last getDefaultReactHost call made it. */
class StandInHost(private val packages: List<ReactPackage>, application: Context) : ReactHost {
  /** Receives each event a module emits: its name and payload. */
  var events: (String, Any?) -> Unit = { _, _ -> }

  val context = StandInContext(application, this).apply {
    initializeMessageQueueThreads(
      ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { handleException(it) },
    )
  }
  private val created = mutableMapOf<String, NativeModule>()
  private val listed = mutableMapOf<ReactPackage, List<NativeModule>>()

  /** The module JavaScript reaches under [name], or whose class is called [name]. */
  @Synchronized
  fun module(name: String): NativeModule? {
    created[name]?.let { return it }
    val found = packages.firstNotNullOfOrNull { reactPackage ->
      if (reactPackage is BaseReactPackage) {
        reactPackage.getReactModuleInfoProvider().getReactModuleInfos().values
          .firstOrNull { it.name == name || it.className.substringAfterLast('.') == name }
          ?.let { reactPackage.getModule(it.name, context) }
      } else {
        modulesOf(reactPackage).firstOrNull { it.name == name || it.javaClass.simpleName == name }
      }
    }
    return found?.also { created[name] = it }
  }

  /** Each module of the app's own packages, as React Native would list them. */
  fun ownModules(): List<NativeModule> = packages.filterNot { it is BaseReactPackage }.flatMap(::modulesOf)

  /** A plain package's modules, created once. */
  @Synchronized
  private fun modulesOf(reactPackage: ReactPackage): List<NativeModule> =
    listed.getOrPut(reactPackage) { reactPackage.createNativeModules(context) }

  override val lifecycleState get() = context.lifecycleState
  override val currentReactContext: ReactContext get() = context
  override val devSupportManager = ReleaseDevSupportManager()
  override val reactQueueConfiguration = null
  override val memoryPressureRouter = MemoryPressureRouter(application)

  override fun onBackPressed() = false
  override fun onHostResume(activity: Activity?, defaultBackButtonImpl: DefaultHardwareBackBtnHandler?) =
    context.onHostResume(activity)
  override fun onHostResume(activity: Activity?) = context.onHostResume(activity)
  override fun onHostLeaveHint(activity: Activity?) = context.onUserLeaveHint(activity)
  override fun onHostPause(activity: Activity?) = context.onHostPause()
  override fun onHostPause() = context.onHostPause()
  override fun onHostDestroy() = context.onHostDestroy()
  override fun onHostDestroy(activity: Activity?) = context.onHostDestroy()
  override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface =
    StandInSurface(context, moduleName)
  override fun start(): TaskInterface<Void> = Task.forResult(null)
  override fun reload(reason: String): TaskInterface<Void> = Task.forResult(null)
  override fun destroy(reason: String, ex: Exception?): TaskInterface<Void> = Task.forResult(null)
  override fun destroy(reason: String, ex: Exception?, onDestroyFinished: (Boolean) -> Unit): TaskInterface<Void> =
    Task.forResult(null)
  override fun invalidate() {}
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    context.onActivityResult(activity, requestCode, resultCode, data)
  override fun onWindowFocusChange(hasFocus: Boolean) = context.onWindowFocusChange(hasFocus)
  override fun onNewIntent(intent: Intent) {
    context.currentActivity?.let { context.onNewIntent(it, intent) }
  }
  override fun onConfigurationChanged(context: Context) {}
  override fun addBeforeDestroyListener(onBeforeDestroy: () -> Unit) {}
  override fun removeBeforeDestroyListener(onBeforeDestroy: () -> Unit) {}
  override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {}
  override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {}

  companion object {
    lateinit var current: StandInHost
  }
}

/** The context that modules get: JavaScript modules are the console, native modules the host's. */
class StandInContext(base: Context, private val host: StandInHost) : BridgeReactContext(base) {
  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      if (method.name == "emit") host.events(args[0] as String, args.getOrNull(1))
      null
    } as T

  override fun getNativeModule(moduleName: String): NativeModule? = host.module(moduleName)

  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
    nativeModuleInterface.cast(host.ownModules().firstOrNull { nativeModuleInterface.isInstance(it) })

  override fun hasActiveReactInstance() = true

  override fun handleException(e: Exception) = throw e
}

/** A surface with an empty root view: there is no JavaScript to render into it. */
class StandInSurface(override val context: Context, private val name: String) : ReactSurface {
  private val root = ReactRootView(context)
  override val surfaceID = 1
  override val moduleName get() = name
  override val isRunning get() = true
  override val view get() = root
  override fun prerender(): TaskInterface<Void> = Task.forResult(null)
  override fun start(): TaskInterface<Void> = Task.forResult(null)
  override fun stop(): TaskInterface<Void> = Task.forResult(null)
  override fun clear() {}
  override fun detach() {}
}

@Implements(DefaultReactHost::class)
class ShadowDefaultReactHost {
  companion object {
    @JvmStatic
    @Implementation
    fun getDefaultReactHost(
      context: Context,
      packageList: List<ReactPackage>,
      jsMainModulePath: String,
      jsBundleAssetPath: String,
      jsBundleFilePath: String?,
      jsRuntimeFactory: JSRuntimeFactory?,
      useDevSupport: Boolean,
      cxxReactPackageProviders: List<*>,
      exceptionHandler: Function1<*, *>,
      bindingsInstaller: BindingsInstaller?,
    ): ReactHost = StandInHost(packageList, context).also { StandInHost.current = it }
  }
}

/** The new architecture's flags, as load() sets them, without its native libraries. */
@Implements(DefaultNewArchitectureEntryPoint::class)
class ShadowNewArchitectureEntryPoint {
  companion object {
    @JvmStatic
    @Implementation
    fun load() {
      ReactNativeFeatureFlagsForTests.setUp()
      ReactNativeFeatureFlags.override(ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android())
    }
  }
}

/** There are no native libraries to find. */
@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic
    @Implementation
    fun init(context: Context, mapping: ExternalSoMapping?) {}
  }
}

/** Maps and arrays live on the JVM, not in JNI. */
@Implements(com.facebook.react.bridge.Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic
    @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
  }
}
