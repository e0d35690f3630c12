/*
 * Drives the session key, avatar picker and update verification modules through the console. It
 * checks both what each promise prints and which files remain afterwards. The class setup builds
 * the archives with a shell script and sets the signer property, which Console.open reads to give
 * the installed app that certificate as its signer; the teardown clears it.
 */
package com.midelor

import android.util.Base64
import java.io.File
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The jobs that need the device's keystore, document picker and signature checks. */
class DeviceServicesTest : ConsoleTest() {
  private fun bytes(base64Url: String) = Base64.decode(base64Url, Base64.URL_SAFE)

  /**
   * Writes exactly size zero bytes, so the picker tests can sit just inside, or one byte past, the
   * 1000-byte limit they pass.
   */
  private fun file(name: String, size: Int) = File(console.application.filesDir, name).apply { writeBytes(ByteArray(size)) }

  @Test
  fun sessionKeyIsAStableP256KeyThatSigns() {
    val first = run("SessionKeyModule.publicJwk").single()
    // A second call must print the identical JWK, so the key persists between calls.
    assertEquals(first, run("SessionKeyModule.publicJwk").single())
    val jwk = JSONObject(first.removePrefix("resolve "))
    assertEquals("EC" to "P-256", jwk.getString("kty") to jwk.getString("crv"))
    val (x, y) = listOf("x", "y").map { bytes(jwk.getString(it)) }
    // Both P-256 coordinates must come out as full 32-byte values.
    assertEquals(32 to 32, x.size to y.size)
    val signature = bytes(run("SessionKeyModule.sign \"header.payload\"").single().removePrefix("resolve \"").removeSuffix("\""))
    // 64 bytes is the raw form: a 32-byte r followed by a 32-byte s, as ES256 uses, rather than
    // DER.
    assertEquals(64, signature.size)
    val curve = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
    // BigInteger(1, …) reads each coordinate as unsigned, so a first byte of 0x80 or above does
    // not make it negative.
    val key = KeyFactory.getInstance("EC").generatePublic(
      ECPublicKeySpec(ECPoint(BigInteger(1, x), BigInteger(1, y)), curve.getParameterSpec(ECParameterSpec::class.java)),
    )
    // The P1363 variant verifies the raw 64-byte signature directly, whereas plain SHA256withECDSA
    // would expect DER.
    val verifier = Signature.getInstance("SHA256withECDSAinP1363Format").apply {
      initVerify(key)
      update("header.payload".toByteArray())
    }
    assertTrue(verifier.verify(signature))
  }

  @Test
  fun avatarPickerCopiesAPickedImageAndRemovesIt() {
    val pick = "AvatarPicker.pickImage 1000 [\"image/png\", \"image/jpeg\"]"
    // The pick line answers the picker that the first line opened; last() takes the line the
    // promise printed.
    val picked = run(pick, "pick ${file("me.png", 10)}").last().removePrefix("resolve ")
    val copy = JSONObject(picked)
    assertEquals("image/png", copy.getString("type"))
    val cached = File(android.net.Uri.parse(copy.getString("uri")).path!!)
    assertEquals(copy.getString("name"), cached.name)
    assertEquals(10L, cached.length())
    assertEquals(listOf("resolve null"), run("AvatarPicker.removeImage \"${copy.getString("uri")}\""))
    assertFalse(cached.exists())
    assertEquals("reject avatar_too_large: Could not read the selected image", run(pick, "pick ${file("big.png", 1001)}").last())
    assertEquals("reject avatar_invalid_type: Unsupported image type", run(pick, "pick ${file("me.gif", 10)}").last())
    assertEquals("resolve null", run(pick, "pick cancel").last())
  }

  @Test
  fun avatarPickerRefusals() {
    val unavailable = "reject avatar_picker_unavailable: Image picker is unavailable"
    assertEquals(unavailable, run("AvatarPicker.pickImage 0 [\"image/png\"]").single())
    // This pick is left pending, so the next one is refused until the cancel below answers it.
    run("AvatarPicker.pickImage 1000 [\"image/png\"]")
    assertEquals(unavailable, run("AvatarPicker.pickImage 1000 [\"image/png\"]").single())
    assertEquals(listOf("resolve null"), run("pick cancel"))
    console.activity.pause().stop().destroy()
    assertEquals(unavailable, run("AvatarPicker.pickImage 1000 [\"image/png\"]").single())
  }

  @Test
  fun removeImageDeletesOnlyItsOwnFiles() {
    // One file has a foreign name inside the picker's directory; the other sits directly in the
    // cache. removeImage resolves null for each, yet deletes neither.
    val directory = File(console.application.cacheDir, "avatar-picker").apply { mkdirs() }
    val kept = listOf(File(directory, "other.png"), File(console.application.cacheDir, "avatar-1.png"))
    kept.forEach { it.writeText("x") }
    kept.forEach { assertEquals(listOf("resolve null"), run("AvatarPicker.removeImage \"${android.net.Uri.fromFile(it)}\"")) }
    assertTrue(kept.all(File::exists))
  }

  @Test
  fun verifyAdmitsOnlyANewerArchiveOfThisAppBySameSigner() {
    val updates = File(console.application.cacheDir, "update").apply { mkdirs() }
    val verdicts = listOf("broken", "other-app", "other-signer", "same", "newer").associateWith { name ->
      val downloaded = File(archives, "$name.apk").copyTo(File(updates, "update-$name.apk"))
      // Each verdict pairs the printed result with whether the copy still exists: every refusal
      // deletes the copy, and only ready keeps it.
      run("ApplicationUpdate.verify \"$downloaded\"").single() to downloaded.exists()
    }
    assertEquals(
      mapOf(
        "broken" to ("resolve \"unreadable\"" to false),
        "other-app" to ("resolve \"another-application\"" to false),
        "other-signer" to ("resolve \"another-signature\"" to false),
        "same" to ("resolve \"not-newer\"" to false),
        "newer" to ("resolve \"ready\"" to true),
      ),
      verdicts,
    )
    val outside = File(archives, "newer.apk").copyTo(File(console.application.cacheDir, "newer.apk"))
    // The same newer archive placed outside cache/update is reported unreadable and is not
    // deleted.
    assertEquals(listOf("resolve \"unreadable\""), run("ApplicationUpdate.verify \"$outside\""))
    assertTrue(outside.exists())
  }

  companion object {
    private val archives = File("target/archives")

    /** The README's archives, and the installed app signed by their signer. */
    @BeforeClass
    @JvmStatic
    fun makeArchives() {
      assertEquals(0, ProcessBuilder("sh", "build/archives.sh", archives.path).inheritIO().start().waitFor())
      // The other-signer and newer verdicts depend on the installed app carrying this certificate.
      System.setProperty("signer", File(archives, "signer.crt").path)
    }

    @AfterClass
    @JvmStatic
    fun forgetSigner() {
      System.clearProperty("signer")
    }
  }
}
