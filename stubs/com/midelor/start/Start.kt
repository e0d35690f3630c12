/*
 * The start. Stands in for the app's JavaScript and for the device's user: it opens the real
 * MainActivity through the real MainApplication under Robolectric, then takes one line at a time.
 * `Module.method arg…` calls that module's @ReactMethod as the bridge would, with JSON arguments and
 * a promise that prints what it settles with; the other lines play the device. It prints each event
 * a module emits and each activity the app starts.
 */
package com.midelor.start

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import com.midelor.MainActivity
import com.midelor.PushMessagingService
import com.midelor.stubs.AndroidKeyStore
import com.midelor.stubs.ArchiveSignatures
import com.midelor.stubs.DocumentPicker
import com.midelor.stubs.StandInHost
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class Console(private val say: (String) -> Unit) {
  val application: Application = RuntimeEnvironment.getApplication()
  lateinit var activity: ActivityController<MainActivity>
  lateinit var host: StandInHost
  private val outstanding = AtomicInteger()

  private val channels = mutableMapOf<String, String>()
  private val shown = mutableMapOf<Int, Notification>()
  private var newest: PendingIntent? = null

  /** What the last promise resolved, as JSON: `$last` in a line stands for it. */
  @Volatile private var last = "null"

  /** Installs the device's browser, applies the start's settings and opens the app. */
  fun open() {
    val packages = shadowOf(application.packageManager)
    packages.installPackage(PackageInfo().apply { packageName = BROWSER })
    val browser = ComponentName(BROWSER, "$BROWSER.Browser")
    packages.addActivityIfNotPresent(browser)
    packages.addIntentFilterForActivity(
      browser,
      IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addCategory(Intent.CATEGORY_BROWSABLE)
        addDataScheme("https")
      },
    )
    packages.setCanRequestPackageInstalls(System.getProperty("installs") == "allowed")
    System.getProperty("signer")?.let { path ->
      val signer = File(path).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
      packages.getInternalMutablePackageInfo(application.packageName).signingInfo =
        ArchiveSignatures.signingInfo(listOf(signer as X509Certificate))
    }
    AndroidKeyStore.install()
    Robolectric.setupContentProvider(DocumentPicker::class.java, DocumentPicker.AUTHORITY)
    // As the values of a google-services file would configure it.
    System.getProperty("firebase")?.split(',')?.let { (appId, apiKey, projectId, senderId) ->
      FirebaseApp.initializeApp(
        application,
        FirebaseOptions.Builder().setApplicationId(appId).setApiKey(apiKey).setProjectId(projectId)
          .setGcmSenderId(senderId).build(),
      )
    }
    // A cold start from a tapped notification carries its extras in the launch intent.
    val tapped = System.getProperty("tapped")?.let { extras ->
      val data = JSONObject(extras)
      Intent(application, MainActivity::class.java).apply { data.keys().forEach { putExtra(it, data.getString(it)) } }
    }
    activity = Robolectric.buildActivity(MainActivity::class.java, tapped).setup()
    host = StandInHost.current
    host.events = { name, payload -> say("event $name ${json(payload)}") }
    report()
  }

  /** Runs one line of input. */
  fun run(line: String) {
    val words = line.trim().split(Regex("\\s+"), limit = 2)
    val rest = words.getOrElse(1) { "" }
    when (words[0]) {
      "" -> return
      "screen" -> screen()
      "cookie" -> cookie(rest.split(' ', limit = 2))
      "pick" -> pick(rest)
      "push" -> push(JSONObject(rest))
      "tap" -> newest?.let { activity.newIntent(shadowOf(it).savedIntent) } ?: say("error: no notification")
      "grant" -> shadowOf(application).grantPermissions(rest)
      else -> call(words[0], rest)
    }
    report()
  }

  private fun call(target: String, rest: String) {
    val (moduleName, methodName) = target.split('.', limit = 2).takeIf { it.size == 2 }
      ?: return say("error: expected Module.method, got $target")
    val module = host.module(moduleName) ?: return say("error: no module $moduleName")
    // The annotation may sit on the generated spec that the module extends.
    val method = generateSequence<Class<*>>(module.javaClass) { it.superclass }
      .flatMap { it.declaredMethods.asSequence() }
      .firstOrNull { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: return say("error: $moduleName has no method $methodName")
    val values = JSONTokener(rest.replace("\$last", last)).let { tokens ->
      generateSequence { if (tokens.more()) plain(tokens.nextValue()) else null }.toMutableList()
    }
    val settled = AtomicBoolean()
    val promise = object : SettlingPromise() {
      override fun settle(text: String) {
        if (text.startsWith("resolve ")) last = text.removePrefix("resolve ")
        settled.set(true)
        outstanding.decrementAndGet()
        say(text)
      }
    }
    val waits = Promise::class.java in method.parameterTypes
    if (waits) outstanding.incrementAndGet()
    val arguments = method.parameterTypes.map { type ->
      if (type == Promise::class.java) promise else argument(values.removeFirstOrNull(), type)
    }
    method.isAccessible = true
    // Runs the method on the thread that ran the line, then waits in settle. React Native instead
    // calls a module's asynchronous methods on its native-modules thread.
    method.invoke(module, *arguments.toTypedArray())
    // A promise may wait for the user, in an activity that the app started.
    settle(if (waits) 0L else 500L) { !waits || settled.get() || shadowOf(application).peekNextStartedActivity() != null }
    if (waits && !settled.get()) say("pending")
  }

  /** Runs the main looper until [done] and at least [quiet] milliseconds have passed. */
  fun settle(quiet: Long = 0L, done: () -> Boolean = { outstanding.get() == 0 }) {
    val start = System.currentTimeMillis()
    do {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
      val now = System.currentTimeMillis() - start
    } while ((!done() || now < quiet) && now < 30_000)
  }

  private fun argument(value: Any?, type: Class<*>): Any? = when (type) {
    java.lang.Double.TYPE, java.lang.Double::class.java -> (value as Number).toDouble()
    Integer.TYPE, Integer::class.java -> (value as Number).toInt()
    // This callback prints on every call, whereas a React Native callback may be invoked only once
    // and throws on a second call.
    Callback::class.java -> Callback { say("callback ${json(JavaOnlyArray.from(it.toList()))}") }
    else -> value
  }

  private fun screen() {
    val window = activity.get().window
    val controller = window.insetsController!!
    val bars = WindowInsets.Type.systemBars()
    val orientation = when (activity.get().requestedOrientation) {
      ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE -> "landscape"
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> "portrait"
      else -> "unspecified"
    }
    val keepOn = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    val shown = if (controller.requestedVisibleTypes and bars == bars) "shown" else "hidden"
    val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
      WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
    val icons = when (controller.systemBarsAppearance and light) {
      light -> "dark"
      0 -> "light"
      else -> "mixed"
    }
    say("screen orientation=$orientation keepScreenOn=$keepOn bars=$shown icons=$icons")
  }

  /** Answers the document picker that the app opened, with a file or `cancel`. */
  private fun pick(choice: String) {
    val device = shadowOf(activity.get())
    val request = device.nextStartedActivityForResult ?: return say("error: no picker is open")
    val picked = if (choice == "cancel") null else Intent().setData(DocumentPicker.documentOf(File(choice)))
    device.receiveResult(request.intent, if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, picked)
    settle()
  }

  /** Hands a message to the app's service as Firebase Cloud Messaging delivers it. */
  private fun push(message: JSONObject) {
    val fields = Bundle().apply {
      putString("google.message_id", message.optString("id", null))
      if (message.has("title") || message.has("body")) putString("gcm.n.e", "1")
      message.optString("title", null)?.let { putString("gcm.n.title", it) }
      message.optString("body", null)?.let { putString("gcm.n.body", it) }
      message.optJSONObject("data")?.let { data -> data.keys().forEach { putString(it, data.getString(it)) } }
    }
    Robolectric.buildService(PushMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(fields))
    settle()
  }

  private fun cookie(words: List<String>) {
    val cookies = CookieManager.getInstance()
    if (words.size == 2) cookies.setCookie(words[0], words[1])
    say("cookie ${words[0]} ${cookies.getCookie(words[0])}")
  }

  /** Prints what the app did since the last line: channels, notifications, activities. */
  fun report() {
    val notifications = application.getSystemService(NotificationManager::class.java)!!
    notifications.notificationChannels.forEach { channel ->
      if (channels.put(channel.id, channel.name.toString()) != channel.name) say("channel ${channel.id} ${channel.name}")
    }
    notifications.activeNotifications.forEach { posted ->
      val notification = posted.notification
      if (shown.put(posted.id, notification) === notification) return@forEach
      newest = notification.contentIntent
      val tap = shadowOf(newest).savedIntent.extras
      say(
        "notification ${posted.id} channel=${notification.channelId} " +
          "title=${notification.extras.getString(Notification.EXTRA_TITLE)} text=${notification.extras.getString(Notification.EXTRA_TEXT)} " +
          "tap=${JSONObject(tap?.keySet()?.associateWith { tap.getString(it) }.orEmpty())}",
      )
    }
    val started = shadowOf(application)
    while (true) {
      val intent = started.nextStartedActivity ?: break
      say(
        "activity ${intent.action} data=${intent.data} type=${intent.type} " +
          "package=${intent.`package` ?: intent.component?.packageName} flags=0x${Integer.toHexString(intent.flags)}",
      )
    }
  }

  companion object {
    const val BROWSER = "org.example.browser"

    /** JSON values as the bridge passes them to Java: objects and arrays become readable ones. */
    fun plain(value: Any?): Any? = when (value) {
      JSONObject.NULL -> null
      is JSONObject -> JavaOnlyMap.of(*value.keys().asSequence().flatMap { sequenceOf(it, plain(value.get(it))) }.toList().toTypedArray())
      is JSONArray -> JavaOnlyArray.from((0 until value.length()).map { plain(value.get(it)) })
      else -> value
    }

    fun json(value: Any?): String = when (val plain = jsonValue(value)) {
      is String -> JSONObject.quote(plain)
      else -> plain.toString()
    }.replace("\\/", "/")

    private fun jsonValue(value: Any?): Any? = when (value) {
      null -> JSONObject.NULL
      is ReadableMap -> jsonValue(value.toHashMap())
      is ReadableArray -> jsonValue(value.toArrayList())
      is Map<*, *> -> JSONObject(value.mapValues { jsonValue(it.value) })
      is List<*> -> JSONArray(value.map(::jsonValue))
      else -> value
    }
  }
}

/** A promise that prints how it settles: `resolve VALUE` or `reject CODE: MESSAGE`. */
abstract class SettlingPromise : Promise {
  abstract fun settle(text: String)

  /**
   * Every call settles and decrements the console's outstanding count, even after the promise has
   * already settled. React Native's promise ignores every call after the first.
   */
  override fun resolve(value: Any?) = settle("resolve ${Console.json(value)}")
  /**
   * A missing code or message prints as null here, whereas React Native's promise fills in a
   * default code and message.
   */
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
    settle("reject $code: ${message ?: throwable?.message}")
  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  @Deprecated("Kept for the interface")
  override fun reject(message: String) = reject(null, message, null, null)
}

/** Runs the console on standard input inside Robolectric's Android. */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun console() {
    val console = Console { synchronized(System.out) { println(it) } }
    console.open()
    System.`in`.bufferedReader().forEachLine { line ->
      try {
        console.run(line)
      } catch (error: Exception) {
        println("error: ${(error.cause ?: error)}")
      }
    }
  }
}

fun main() {
  val result = JUnitCore().run(Start::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  System.exit(if (result.wasSuccessful()) 0 else 1)
}
