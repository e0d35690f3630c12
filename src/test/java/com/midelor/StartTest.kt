/*
 * Checks the start's own jobs through the console. It verifies that MainActivity opens with the
 * app theme, the screens fragment factory and a React root view holding every module. It also
 * checks that each small module's call prints the expected result, screen state, cookie or started
 * activity. The update test serves its download from a local HTTP server.
 */
package com.midelor

import com.facebook.react.ReactRootView
import com.midelor.start.Console
import com.sun.net.httpserver.HttpServer
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The jobs of the start, each through the console as the app's JavaScript would call them. */
class StartTest : ConsoleTest() {
  @Test
  fun appStartsWithSplashFragmentFactorySurfaceAndEveryModule() {
    val activity = console.activity.get()
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertTrue(activity.supportFragmentManager.fragmentFactory is RNScreensFragmentFactory)
    assertTrue(activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) is ReactRootView)
    // Each of the app's own modules must be reachable under its own name through host.module.
    val names = console.host.ownModules().map { it.name }
    assertTrue("AvatarPicker" in names)
    // Ten, matching the ten ModulePackage subclasses.
    assertEquals(10, names.size)
    names.forEach { assertEquals(it, console.host.module(it)?.name) }
  }

  @Test
  fun appVersionResolvesTheVersion() {
    assertEquals(listOf("resolve \"1.0.24\""), run("AppVersion.getVersion"))
  }

  @Test
  fun systemBarsIconStyle() {
    // true asks for dark icons, which the console reports only when both light-bar appearance
    // flags are set.
    assertTrue(run("SystemBars.setIconStyle true", "screen").single().endsWith("icons=dark"))
    assertTrue(run("SystemBars.setIconStyle false", "screen").single().endsWith("icons=light"))
  }

  @Test
  fun screenOrientationPlayback() {
    // Fullscreen playback means landscape with the bars hidden; keep-awake sets
    // FLAG_KEEP_SCREEN_ON.
    val full = run("ScreenOrientation.setPlaybackFullscreen true", "ScreenOrientation.setPlaybackKeepAwake true", "screen")
    assertTrue(full.single().startsWith("screen orientation=landscape keepScreenOn=true bars=hidden"))
    val normal = run("ScreenOrientation.setPlaybackFullscreen false", "ScreenOrientation.setPlaybackKeepAwake false", "screen")
    assertTrue(normal.single().startsWith("screen orientation=portrait keepScreenOn=false bars=shown"))
  }

  @Test
  fun localDataClearsCookies() {
    // The console sets the cookie directly; clearWebViewData must remove it, so reading it back
    // prints null.
    run("cookie https://site.example/ session=1")
    assertEquals(
      listOf("resolve null", "cookie https://site.example/ null"),
      run("LocalData.clearWebViewData", "cookie https://site.example/"),
    )
  }

  @Test
  fun siteBrowserOpensHttpsLinksInTheBrowserOnly() {
    // Only the https link starts an activity, aimed at the browser package the console installs.
    // Plain http and a host-less https URL are rejected without starting anything.
    assertEquals(
      listOf(
        "resolve null",
        "activity android.intent.action.VIEW data=https://site.example/a type=null package=${Console.BROWSER} flags=0x10000000",
        "reject invalid_site_url: Only HTTPS website links can be opened.",
        "reject invalid_site_url: Only HTTPS website links can be opened.",
      ),
      run("SiteBrowser.open \"https://site.example/a\"", "SiteBrowser.open \"http://site.example/a\"", "SiteBrowser.open \"https:///a\""),
    )
  }

  @Test
  fun applicationUpdateAsksDownloadsAndInstalls() {
    // mayInstall resolves false because the console allows package installs only when the installs
    // property says so. askToAllowInstalling opens the unknown-sources settings for this package.
    assertEquals(
      listOf(
        "resolve false",
        "resolve true",
        "activity android.settings.MANAGE_UNKNOWN_APP_SOURCES data=package:com.midelor type=null package=null flags=0x0",
      ),
      run("ApplicationUpdate.mayInstall", "ApplicationUpdate.askToAllowInstalling"),
    )
    // Port 0 lets the system pick a free port. /app.apk gets a 300000-byte body and every other
    // path gets a 404.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { exchange ->
        val body = ByteArray(300_000) { it.toByte() }
        if (exchange.requestURI.path == "/app.apk") {
          exchange.sendResponseHeaders(200, body.size.toLong())
          exchange.responseBody.use { it.write(body) }
        } else {
          exchange.sendResponseHeaders(404, -1)
        }
        exchange.close()
      }
      start()
    }
    try {
      val base = "http://127.0.0.1:${server.address.port}"
      assertEquals(listOf("reject http: the update address answered 404"), run("ApplicationUpdate.download \"$base/none\""))
      val download = run("ApplicationUpdate.download \"$base/app.apk\"")
      // The download emits progress events, and one of them must reach 100 percent.
      assertTrue(download.contains("event uaflix.update.progress {\"percent\":100}"))
      val path = download.last().removePrefix("resolve \"").removeSuffix("\"")
      val file = File(path)
      // The file lands in cache/update, the only place where the verify test accepts an archive.
      assertEquals(File(console.application.cacheDir, "update").canonicalPath, file.parentFile.canonicalPath)
      assertEquals(300_000L, file.length())
      // install hands the file out through a content URI from the app's update authority; a
      // missing path is rejected.
      assertEquals(
        listOf(
          "resolve null",
          "activity android.intent.action.VIEW data=content://com.midelor.updates/update/${file.name} " +
            "type=application/vnd.android.package-archive package=null flags=0x1",
          "reject missing: there is no file at $path.gone to install",
        ),
        run("ApplicationUpdate.install \"$path\"", "ApplicationUpdate.install \"$path.gone\""),
      )
    } finally {
      // stop(0) closes the server at once, even when an assertion above failed.
      server.stop(0)
    }
  }
}
