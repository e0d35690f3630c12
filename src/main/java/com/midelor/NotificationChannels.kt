package com.midelor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat

/**
 * The app's notification channels.
 *
 * Android drops a notification that names a channel that was never created,
 * so the channel has to exist before the first push can arrive.
 */
internal object NotificationChannels {
  /** Id of the default notification channel. */
  const val DEFAULT = "uaflix-default"

  /**
   * Creates the default channel. `createNotificationChannel` is a no-op for an
   * existing channel, so this may run every launch.
   *
   * A blank name is replaced with the app's name.
   */
  fun ensure(
    context: Context,
    name: String,
  ) {
    // Channels exist only from API 26. Earlier versions have nothing to create.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    // Re-creating an existing channel can update its name, but not its importance.
    val channel =
      NotificationChannel(
        DEFAULT,
        name.ifBlank { context.getString(R.string.app_name) },
        NotificationManager.IMPORTANCE_DEFAULT,
      )

    NotificationManagerCompat
      .from(context)
      .createNotificationChannel(channel)
  }
}
