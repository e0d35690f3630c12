/*
 * Lets JavaScript update the application in three steps: download an application file, verify it,
 * and install it. A download runs on its own thread and writes into a cache subdirectory, which is
 * emptied first. It reports percent progress as device events, and a flag in the companion object
 * stops a second download from starting. Verification accepts only files directly inside that
 * directory and deletes any file it rejects. Installation passes the file to the platform
 * installer as a content URI from a FileProvider. The other two methods check for and request the
 * install permission that Android 8 (API 26) and later require.
 */
package com.midelor

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

/**
 * Downloads, checks and installs updates of this application.
 */
class ApplicationUpdateModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ApplicationUpdate"

  @ReactMethod
  fun mayInstall(promise: Promise) {
    // Before API 26 there is no per-application install permission to query, and
    // canRequestPackageInstalls does not exist there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      promise.resolve(true)
      return
    }
    promise.resolve(reactApplicationContext.packageManager.canRequestPackageInstalls())
  }

  /**
   * Opens the installation permission screen for this application. The promise
   * resolves true for opening it, not for the choice the user makes there.
   */
  @ReactMethod
  fun askToAllowInstalling(promise: Promise) {
    // Before API 26 there is no per-application settings screen to open, so the promise resolves
    // false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      promise.resolve(false)
      return
    }
    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
      .setData(Uri.parse("package:${reactApplicationContext.packageName}"))
    try {
      val activity = reactApplicationContext.currentActivity
      if (activity == null) {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, or
        // Android throws.
        reactApplicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      } else {
        activity.startActivity(intent)
      }
      promise.resolve(true)
    } catch (exception: ActivityNotFoundException) {
      // Only a missing settings handler is caught here; any other exception leaves this method.
      promise.resolve(false)
    }
  }

  /**
   * Downloads the update's application file and resolves with where it landed. One
   * download runs at a time; its progress is sent as events.
   */
  @ReactMethod
  fun download(url: String, promise: Promise) {
    // compareAndSet sets the flag only if it was false, so a call made while a download runs is
    // rejected at once. The finally block clears the flag.
    if (!downloading.compareAndSet(false, true)) {
      promise.reject("busy", "an update is already downloading")
      return
    }
    thread {
      var destination: File? = null
      var connection: HttpURLConnection? = null
      try {
        val directory = updateDirectory()
        directory.mkdirs()
        // Each download first deletes everything already in the directory, including files that
        // passed verification earlier. If listFiles returns null, nothing is deleted.
        directory.listFiles()?.forEach { it.delete() }

        val remote = URL(url)
        connection = (remote.openConnection() as HttpURLConnection).apply {
          connectTimeout = 30_000
          readTimeout = 60_000
          instanceFollowRedirects = true
        }
        connection.connect()
        val status = connection.responseCode
        // Any status other than 200 rejects, including 206. The early return still runs the
        // finally block.
        if (status != HttpURLConnection.HTTP_OK) {
          promise.reject("http", "the update address answered $status")
          return@thread
        }
        // createTempFile picks a unique name. Storing it in destination lets the failure paths
        // delete the partial file.
        val target = File.createTempFile("update-", ".apk", directory)
        destination = target
        // contentLengthLong is -1 when the length is unknown. Progress events and the truncation
        // check then both depend on total > 0.
        val total = connection.contentLengthLong

        val written = connection.inputStream.use { source ->
          target.outputStream().use { sink ->
            val buffer = ByteArray(64 * 1024)
            var received = 0L
            var reported = -1
            while (true) {
              val read = source.read(buffer)
              if (read <= 0) break
              sink.write(buffer, 0, read)
              received += read
              if (total > 0) {
                // For example, total 1,000,000 and received 655,360 give 65. Only a change of
                // percent is emitted, so there are at most 101 events.
                val percent = (received * 100 / total).toInt()
                if (percent != reported) {
                  reported = percent
                  emitProgress(percent)
                }
              }
            }
            received
          }
        }
        // A stream that ends early is treated as a failure, and the catch below deletes the
        // partial file.
        if (total > 0 && written != total) {
          throw IOException("the download ended at $written of $total bytes")
        }
        promise.resolve(target.absolutePath)
      } catch (exception: Exception) {
        promise.reject("download", exception.message ?: exception.javaClass.simpleName, exception)
        destination?.delete()
      } catch (error: Throwable) {
        // Throwables that are not Exceptions also remove the partial file, then propagate on the
        // download thread.
        destination?.delete()
        throw error
      } finally {
        connection?.disconnect()
        downloading.set(false)
      }
    }
  }

  /**
   * Admits a downloaded file only if it is this application by this publisher at a
   * strictly greater version, and deletes it otherwise. Resolves with what was found.
   */
  @ReactMethod
  fun verify(path: String, promise: Promise) {
    val file = File(path)
    // Canonical paths resolve ".." and symbolic links before the comparison. A file outside the
    // update directory yields UNREADABLE and is left in place.
    if (!file.isFile || file.parentFile?.canonicalPath != updateDirectory().canonicalPath) {
      promise.resolve(UNREADABLE)
      return
    }
    try {
      val manager = reactApplicationContext.packageManager
      val own = reactApplicationContext.packageName
      val archive = archiveInfo(manager, file.absolutePath)
      val installed = installedInfo(manager, own)

      // The checks run in order, and the first one that fails decides the verdict. For example, a
      // file with the same package name and the same signer at version code 24, against an
      // installed 24, gives NOT_NEWER and is deleted.
      val verdict = when {
        archive == null -> UNREADABLE
        archive.packageName != own -> ANOTHER_APPLICATION
        !sameSigner(installed, archive) -> ANOTHER_SIGNATURE
        // getLongVersionCode combines the major and minor version codes into one 64-bit value.
        PackageInfoCompat.getLongVersionCode(archive) <=
          PackageInfoCompat.getLongVersionCode(installed) -> NOT_NEWER
        else -> READY
      }
      // Only a READY file remains for install to use.
      if (verdict != READY) file.delete()
      promise.resolve(verdict)
    } catch (exception: Exception) {
      promise.reject("verify", exception.message ?: exception.javaClass.simpleName, exception)
    }
  }

  /**
   * Hands an admitted file to the platform installer.
   */
  @ReactMethod
  fun install(path: String, promise: Promise) {
    try {
      val file = File(path)
      if (!file.isFile) {
        promise.reject("missing", "there is no file at $path to install")
        return
      }
      // The authority must match a FileProvider declared under this name whose paths cover the
      // file. Otherwise getUriForFile throws, and the promise rejects.
      val uri = FileProvider.getUriForFile(
        reactApplicationContext,
        "${reactApplicationContext.packageName}.updates",
        file,
      )
      val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      val activity = reactApplicationContext.currentActivity
      if (activity == null) {
        reactApplicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      } else {
        activity.startActivity(intent)
      }
      // This resolves once the installer has been started, not when the installation finishes.
      promise.resolve(null)
    } catch (exception: Exception) {
      promise.reject("install", exception.message ?: exception.javaClass.simpleName, exception)
    }
  }

  private fun updateDirectory() = File(reactApplicationContext.cacheDir, "update")

  private fun archiveInfo(manager: PackageManager, path: String): PackageInfo? =
    manager.getPackageArchiveInfo(path, signatureFlags())

  private fun installedInfo(manager: PackageManager, name: String): PackageInfo =
    manager.getPackageInfo(name, signatureFlags())

  /**
   * From API 28 the signing certificates include the key rotation history, which sameSigner uses.
   */
  private fun signatureFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      PackageManager.GET_SIGNING_CERTIFICATES
    else
      @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

  private fun sameSigner(installed: PackageInfo, archive: PackageInfo): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val have = installed.signingInfo ?: return false
      val want = archive.signingInfo ?: return false
      return when {
        // With several signers, the two sets must be equal. With a single signer, the archive may
        // instead list the installed certificate in its rotation history. For example, installed A
        // and archive B with history [A, B] match.
        have.hasMultipleSigners() || want.hasMultipleSigners() -> {
          have.apkContentsSigners.toSet() == want.apkContentsSigners.toSet()
        }
        else -> {
          val signer = have.apkContentsSigners.firstOrNull() ?: return false
          (want.signingCertificateHistory ?: want.apkContentsSigners).contains(signer)
        }
      }
    }
    @Suppress("DEPRECATION")
    val have = installed.signatures ?: return false
    @Suppress("DEPRECATION")
    val want = archive.signatures ?: return false
    // Empty arrays count as a mismatch, so two unsigned packages never match.
    if (have.isEmpty() || want.isEmpty()) return false
    return have.toSet() == want.toSet()
  }

  private fun emitProgress(percent: Int) {
    // JavaScript listeners receive an object of the form {percent: n} under the PROGRESS event
    // name.
    val payload = Arguments.createMap().apply { putInt("percent", percent) }
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(PROGRESS, payload)
  }

  // Required by the JavaScript event emitter; there is nothing to track here.
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  private companion object {
    const val PROGRESS = "uaflix.update.progress"

    /**
     * These are the exact strings that verify resolves with, and JavaScript compares against them.
     */
    const val READY = "ready"
    const val ANOTHER_APPLICATION = "another-application"
    const val ANOTHER_SIGNATURE = "another-signature"
    const val NOT_NEWER = "not-newer"
    const val UNREADABLE = "unreadable"

    /**
     * The flag lives in the companion object, so a single flag is shared by every instance of this
     * module in the process.
     */
    val downloading = AtomicBoolean(false)
  }
}
