/*
 * A React Native module that takes a list of origin strings from JS, drops null entries and passes
 * the rest to OwnNames.own.
 */
package com.midelor

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

/** Bridge from the JS layer: origins discovered after startup join the owned set. */
class OwnNamesModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * JS reaches this module under this name.
     */
    override fun getName() = "UaflixOwnNames"

    @ReactMethod
    fun own(origins: ReadableArray) {
        val list = buildList {
            // Null array elements are skipped rather than passed on.
            for (i in 0 until origins.size()) origins.getString(i)?.let(::add)
        }
        // The whole list goes over in one call, not entry by entry.
        OwnNames.own(list)
    }
}
