/*
 * Stands in for the system document picker's provider: a picked file is served as a content://
 * document, whose type the resolver reports from the file's name.
 */
package com.midelor.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.URLConnection

class DocumentPicker : ContentProvider() {
  override fun onCreate() = true
  override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.lastPathSegment)
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  companion object {
    const val AUTHORITY = "org.example.documents"

    fun documentOf(file: File): Uri = Uri.parse("content://$AUTHORITY${file.absoluteFile.toURI().rawPath}")
  }
}
