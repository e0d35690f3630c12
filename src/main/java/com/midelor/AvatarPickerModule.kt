/*
 * Lets JavaScript pick one image with the system document picker and get back a copy in the app's
 * cache folder. pickImage stores the promise, the allowed MIME types and the byte limit in fields,
 * then starts the picker. The listener registered in init takes the result, clears the pending
 * promise and copies the document on a new thread, checking its type and size. removeImage later
 * deletes such a copy. Only one pick can be open at a time.
 */
package com.midelor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.io.File
import java.io.FileOutputStream

internal class AvatarPickerModule(
  context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  /**
   * Tags the picker's request, so the listener ignores results for any other request.
   */
  private val requestCode = 4812
  /**
   * Promise of the open pick; while it is non-null, pickImage refuses new calls.
   */
  private var pending: Promise? = null
  private var allowedTypes: Set<String> = emptySet()
  private var maxBytes = 0L

  override fun getName(): String = "AvatarPicker"

  init {
    context.addActivityEventListener(
      object : BaseActivityEventListener() {
        override fun onActivityResult(
          activity: Activity,
          code: Int,
          result: Int,
          data: Intent?,
        ) {
          if (code != requestCode) return
          val promise = pending ?: return
          // Cleared before any work, so a second result with the same request code finds nothing
          // and returns.
          pending = null
          val uri = data?.data
          // A cancelled pick, or a result with no document, resolves with null instead of
          // rejecting.
          if (result != Activity.RESULT_OK || uri == null) {
            promise.resolve(null)
            return
          }
          // The settings are read here because pending is already null, so a new pickImage may
          // overwrite the fields while this copy runs.
          val limit = maxBytes
          val types = allowedTypes
          // The image is copied on a background thread.
          Thread {
            var copied: File? = null
            try {
              val resolver = reactApplicationContext.contentResolver
              val type = resolver.getType(uri).orEmpty()
              val extension = EXTENSIONS[type]
              // An empty allowed list rejects every type. A type missing from EXTENSIONS is
              // rejected even if the caller allowed it.
              if (extension == null || type !in types) {
                promise.reject("avatar_invalid_type", "Unsupported image type")
                return@Thread
              }
              val directory =
                File(reactApplicationContext.cacheDir, "avatar-picker").apply {
                  mkdirs()
                }
              // The avatar- prefix is what removeImage checks before it deletes a file.
              copied = File.createTempFile("avatar-", ".$extension", directory)
              resolver.openInputStream(uri).use { input ->
                if (input == null) throw IllegalStateException("Image cannot be read")
                FileOutputStream(copied).use { output ->
                  val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                  var copiedBytes = 0L
                  while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    copiedBytes += read
                    // The count is checked before writing, so a file of exactly limit bytes
                    // passes; with a limit of 1000, a 1001-byte image fails on the read that goes
                    // past 1000.
                    if (copiedBytes > limit) {
                      throw IllegalArgumentException("avatar_too_large")
                    }
                    output.write(buffer, 0, read)
                  }
                }
              }
              // A zero-byte document also ends in the catch below, which deletes the copy.
              if (copied.length() == 0L) throw IllegalStateException("Empty image")
              promise.resolve(
                Arguments.createMap().apply {
                  putString("uri", Uri.fromFile(copied).toString())
                  putString("name", copied.name)
                  putString("type", type)
                },
              )
            } catch (error: Exception) {
              copied?.delete()
              // Only the size check's message maps to avatar_too_large; every other failure here
              // reports avatar_pick_failed.
              promise.reject(
                if (error.message == "avatar_too_large") "avatar_too_large" else "avatar_pick_failed",
                "Could not read the selected image",
              )
            }
          }.start()
        }
      },
    )
  }

  @ReactMethod
  fun pickImage(
    limit: Double,
    mimeTypes: ReadableArray,
    promise: Promise,
  ) {
    reactApplicationContext.runOnUiQueueThread {
      val activity = reactApplicationContext.currentActivity
      // A limit of zero or less is refused, as is any call while another pick is pending.
      if (activity == null || pending != null || limit <= 0) {
        promise.reject("avatar_picker_unavailable", "Image picker is unavailable")
        return@runOnUiQueueThread
      }
      val types = mutableListOf<String>()
      for (index in 0 until mimeTypes.size()) {
        // Null entries in the array are skipped.
        mimeTypes.getString(index)?.let(types::add)
      }
      allowedTypes = types.toSet()
      // Fractions are truncated, so 1500.9 becomes 1500.
      maxBytes = limit.toLong()
      pending = promise
      try {
        val intent =
          Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            putExtra(Intent.EXTRA_MIME_TYPES, allowedTypes.toTypedArray())
          }
        activity.startActivityForResult(intent, requestCode)
      } catch (error: Exception) {
        // Clears the stored promise, so a failed start does not block later picks.
        pending = null
        promise.reject("avatar_picker_unavailable", "Image picker is unavailable")
      }
    }
  }

  @ReactMethod
  fun removeImage(
    uri: String,
    promise: Promise,
  ) {
    try {
      // The canonical form resolves . and .. segments, so a path that only looks as if it is
      // inside the cache folder fails the check below.
      val file = File(Uri.parse(uri).path.orEmpty()).canonicalFile
      val directory = File(reactApplicationContext.cacheDir, "avatar-picker").canonicalFile
      // Remove only files created by this module in its private directory.
      if (file.parentFile == directory && file.name.startsWith("avatar-")) {
        file.delete()
      }
      // Resolves even when the file was outside the folder or already gone.
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("avatar_cleanup_failed", "Could not remove temporary image")
    }
  }

  private companion object {
    val EXTENSIONS =
      mapOf(
        "image/jpeg" to "jpg",
        "image/png" to "png",
        "image/gif" to "gif",
        "image/webp" to "webp",
      )
  }
}
