/*
 * A synchronized single-slot handoff between the notification-tap path and the JS bridge:
 * arrived() either stores a payload or forwards it to the registered listener, take() drains the
 * stored one, and listen() sets or clears that listener.
 */
package com.midelor

/**
 * Hands a push notification's data fields from the OS tap to the app's JS
 * layer. The React context and its listener may not exist yet when a
 * cold-start tap lands, so the payload is held until JS asks for it; taps
 * arriving while a listener is attached are delivered at once.
 */
object PushIntents {
    /**
     * PushMessagingService copies only these data keys into the tap intent.
     */
    val KEYS = setOf("action", "post_id", "collection_id", "url")

    /**
     * Holds only the latest tap, so a second tap before take() replaces the first.
     */
    private var pending: Map<String, String>? = null
    private var sink: ((Map<String, String>) -> Unit)? = null

    @Synchronized
    fun arrived(payload: Map<String, String>) {
        // An empty payload is neither stored nor delivered, so it cannot wipe out a pending one.
        if (payload.isEmpty()) return
        val current = sink
        if (current == null) {
            pending = payload
        } else {
            // The listener runs while this object's lock is held.
            current(payload)
        }
    }

    @Synchronized
    fun take(): Map<String, String>? {
        val payload = pending
        // Cleared so each payload is handed over once.
        pending = null
        return payload
    }

    @Synchronized
    fun listen(listener: ((Map<String, String>) -> Unit)?) {
        sink = listener
    }
}
