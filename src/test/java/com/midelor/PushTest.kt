/*
 * Drives push messages through the console. A push line hands a message to the app's messaging
 * service, a tap line opens the newest notification's intent, and the console reports channels and
 * notifications as they appear. The last test toggles Firebase configuration, a play-services
 * property and the notification permission to check the order in which capability and token calls
 * fail.
 */
package com.midelor

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Push messages: delivery, notifications, taps and the push bridge's calls. */
class PushTest : ConsoleTest() {
  /**
   * Carries a title and a body, so the console marks it as a notification; the tap extras keep
   * only post_id, as the expected output shows.
   */
  private val message = "push {\"id\":\"m1\",\"title\":\"Hello\",\"body\":\"World\",\"data\":{\"post_id\":\"7\",\"other\":\"x\"}}"

  @Test
  fun messagesWithTextArePostedOnTheDefaultChannelAndReplacedWhenRedelivered() {
    val posted = run(message)
    assertEquals("channel ${NotificationChannels.DEFAULT} MideLor", posted[0])
    assertTrue(posted[1].matches(Regex("notification (-?\\d+) channel=uaflix-default title=Hello text=World tap=\\{\"post_id\":\"7\"}")))
    // A message with data but no title or body, and an empty one, post nothing.
    assertEquals(emptyList<String>(), run("push {\"id\":\"m2\",\"data\":{\"post_id\":\"8\"}}", "push {}"))
    val again = run(message.replace("Hello", "Again")).single()
    // Redelivering the same message id reuses the notification id, so the notification is replaced
    // rather than added.
    assertEquals(posted[1].substringBefore(" channel"), again.substringBefore(" channel"))
  }

  @Test
  fun tapsGoToTheListenerOrWaitForGetInitialNotification() {
    run(message)
    val pressed = "event ${PushNotificationsModule.PRESSED} {\"post_id\":\"7\"}"
    // removeListeners 0 leaves the one listener in place, so the tap is emitted as an event;
    // removing 1 then leaves none.
    assertEquals(listOf(pressed), run("PushNotifications.addListener \"${PushNotificationsModule.PRESSED}\"", "PushNotifications.removeListeners 0", "tap"))
    assertEquals(emptyList<String>(), run("PushNotifications.removeListeners 1", "tap"))
    // With no listener, the tap is held: getInitialNotification gives it once and then null.
    assertEquals(
      listOf("resolve {\"post_id\":\"7\"}", "resolve null"),
      run("PushNotifications.getInitialNotification", "PushNotifications.getInitialNotification"),
    )
  }

  @Test
  fun coldStartFromATappedNotification() {
    run(message)
    // The notification's content intent is the intent a tap would deliver; it is reused below for
    // a cold start after the activity is destroyed.
    val tapped = shadowOf(console.application.getSystemService(android.app.NotificationManager::class.java)!!.activeNotifications.single().notification.contentIntent).savedIntent
    console.activity.pause().stop().destroy()
    Robolectric.buildActivity(MainActivity::class.java, tapped).setup()
    assertEquals(listOf("resolve {\"post_id\":\"7\"}"), run("PushNotifications.getInitialNotification"))
  }

  @Test
  fun ensureChannelNamesTheChannelOrFallsBackToTheAppName() {
    assertEquals(listOf("resolve null", "channel uaflix-default News"), run("PushNotifications.ensureChannel \"News\""))
    // A blank name falls back to the app's name.
    assertEquals(listOf("resolve null", "channel uaflix-default MideLor"), run("PushNotifications.ensureChannel \" \""))
  }

  @Test
  fun capabilityAndTokenCheckConfigThenPlayServicesThenPermission() {
    fun capability(availability: String, permission: String) =
      "resolve {\"permission\":\"$permission\",\"availability\":\"$availability\",\"platform\":\"fcm\"}"
    val calls = arrayOf("PushNotifications.getCapability", "PushNotifications.getToken")
    // Without Firebase options, both calls fail on configuration first, while disable still
    // resolves.
    assertEquals(
      listOf(capability("provider_not_configured", "not_granted"), "reject push_provider_not_configured: Firebase is not configured for this build.", "resolve null"),
      run(*calls, "PushNotifications.disable"),
    )
    val options = FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").setProjectId("p").setGcmSenderId("1").build()
    val firebase = FirebaseApp.initializeApp(console.application, options)
    try {
      // With Firebase now configured, marking Play services absent moves both calls on to the next
      // failure.
      System.setProperty("play-services", "absent")
      assertEquals(
        listOf(capability("google_services_unavailable", "not_granted"), "reject push_google_services_unavailable: Compatible Google Play services are unavailable."),
        run(*calls),
      )
      System.clearProperty("play-services")
      assertEquals(
        listOf(capability("available", "not_granted"), "reject push_permission_denied: Notification permission has not been granted."),
        run(*calls),
      )
      // Once permission is granted, two getToken calls print the same token and disable resolves
      // null. The getToken after disable prints a different token.
      val tokens = run("grant android.permission.POST_NOTIFICATIONS", *calls, "PushNotifications.getToken", "PushNotifications.disable", "PushNotifications.getToken")
      assertEquals(capability("available", "granted"), tokens[0])
      assertEquals(tokens[1], tokens[2])
      assertEquals("resolve null", tokens[3])
      assertNotEquals(tokens[1], tokens[4])
      assertTrue(tokens[4].startsWith("resolve \""))
    } finally {
      System.clearProperty("play-services")
      firebase.delete()
    }
  }
}
