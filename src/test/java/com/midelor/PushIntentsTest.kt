/*
 * Tests the global PushIntents. Without a listener, only the latest non-empty data is held, and
 * take() gives it once. With a listener, data goes straight to it and nothing is held. The @After
 * removes the listener and drains held data, so no test leaks state into the next.
 */
package com.midelor

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PushIntentsTest {
  @After
  fun clear() {
    PushIntents.listen(null)
    PushIntents.take()
  }

  @Test
  fun heldWhileNoListenerAndTakenOnce() {
    PushIntents.arrived(mapOf("post_id" to "1"))
    PushIntents.arrived(mapOf("post_id" to "2"))
    PushIntents.arrived(emptyMap())
    assertEquals(mapOf("post_id" to "2"), PushIntents.take())
    assertNull(PushIntents.take())
  }

  @Test
  fun deliveredToListenerAndNotHeld() {
    val delivered = mutableListOf<Map<String, String>>()
    PushIntents.listen { delivered += it }
    PushIntents.arrived(mapOf("url" to "https://site.example/a"))
    PushIntents.arrived(emptyMap())
    assertEquals(listOf(mapOf("url" to "https://site.example/a")), delivered)
    assertNull(PushIntents.take())
  }
}
