/*
 * Stands in for the device's archive signature checks, which Robolectric lacks: with a signature
 * flag, getPackageArchiveInfo verifies the archive's signature and gives its signing certificates
 * beside its package and version.
 */
package com.midelor.stubs

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import com.android.apksig.ApkVerifier
import java.io.File
import java.security.cert.X509Certificate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ArchiveSignatures : ShadowApplicationPackageManager() {
  @Implementation
  override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
    val signatureFlags = PackageManager.GET_SIGNING_CERTIFICATES or @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    val info = super.getPackageArchiveInfo(archiveFilePath, flags and signatureFlags.inv()) ?: return null
    if (flags and signatureFlags == 0) return info
    // Verified as this device's platform version would.
    val result = ApkVerifier.Builder(File(archiveFilePath))
      .setMinCheckedPlatformVersion(Build.VERSION.SDK_INT)
      .setMaxCheckedPlatformVersion(Build.VERSION.SDK_INT)
      .build()
      .verify()
    if (!result.isVerified) return null
    info.signingInfo = signingInfo(result.signerCertificates)
    return info
  }

  companion object {
    fun signingInfo(signers: List<X509Certificate>) = SigningInfo().apply {
      Shadow.extract<ShadowSigningInfo>(this).setSignatures(signers.map { Signature(it.encoded) }.toTypedArray())
    }
  }
}
