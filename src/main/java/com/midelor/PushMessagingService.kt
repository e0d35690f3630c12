/*
 * Turns incoming FCM messages that have a title or body into system notifications. Each
 * notification carries a PendingIntent back to MainActivity, with the message's data fields
 * filtered through PushIntents.KEYS. A message is dropped when it has no visible text or when
 * notifications are disabled.
 */
package com.midelor

import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Shows FCM notification messages on the `uaflix-default` channel.
 * Taps open MainActivity with the known push data keys as intent extras.
 * Messages without a title or body (data only) are ignored.
 */
class PushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val notification = message.notification
        val title = notification?.title.orEmpty()
        val body = notification?.body.orEmpty()
        // Data-only messages end here, and no notification is shown.
        if (title.isEmpty() && body.isEmpty()) return

        val manager = NotificationManagerCompat.from(this)
        // Checked before the channel is touched, so a disabled app does no channel work.
        if (!manager.areNotificationsEnabled()) return
        NotificationChannels.ensure(this, getString(R.string.app_name))

        val posted = NotificationCompat.Builder(this, NotificationChannels.DEFAULT)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pressing(message))
            .build()
        try {
            // The notification ID comes from the message ID, so a redelivered message replaces its
            // earlier notification. Without a message ID the title hash is used, so messages
            // sharing a title replace each other.
            manager.notify(message.messageId?.hashCode() ?: title.hashCode(), posted)
        } catch (_: SecurityException) {
            // Notification permission missing; nothing is shown.
        }
    }

    private fun pressing(message: RemoteMessage): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            // An existing MainActivity on top receives the intent instead of a new copy being
            // stacked.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        message.data.forEach { (key, value) ->
            if (key in PushIntents.KEYS) intent.putExtra(key, value)
        }
        return PendingIntent.getActivity(
            this,
            message.messageId?.hashCode() ?: 0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
