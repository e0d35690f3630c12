/*
 * A DNS resolver for OkHttp that sends lookups for a replaceable set of hostnames through a chain
 * of resolvers and sends everything else to a fallback resolver. Two atomics hold all shared
 * state: the current host set, swapped whole by own(), and a pause deadline, written by lookup()
 * whenever the whole chain comes up empty. Lookups need no lock and may run on any thread.
 */
package com.midelor

import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import okhttp3.Dns

/**
 * Resolves this app's own site hosts through an ordered resolver chain
 * before falling back to the OS's DNS.
 *
 * The owned set is the baked hosts plus the hosts of origins handed in
 * later through [own].
 *
 * Resolution order for an owned host:
 *   1. the ordered resolvers (first non-empty answer wins),
 *   2. OS DNS.
 *
 * Once the resolver chain has failed for an owned host, all owned lookups
 * rest on OS DNS for a minute before the chain is tried again. Requests for
 * names we do not own always go to OS DNS.
 */
class OwnNamesDns(
    private val resolvers: List<Dns>,
    baked: Collection<String>,
    private val system: Dns = Dns.SYSTEM,
    private val clock: () -> Long = System::currentTimeMillis,
) : Dns {
    /**
     * Origins are reduced to bare lowercase hosts here, so own() can rebuild the set from this
     * base each time.
     */
    private val baked: Set<String> = hostsOf(baked)
    /**
     * own() swaps in a new set, so hosts from an earlier own() call that are absent from the new
     * list are dropped.
     */
    private val names = AtomicReference(this.baked)
    /**
     * Zero means not paused, because any real clock reading is past it.
     */
    private val restingUntil = AtomicLong(0)

    /** Baked names plus the hosts of dynamically discovered origins. */
    fun own(origins: Collection<String>) {
        names.set(baked + hostsOf(origins))
    }

    fun owned(): Set<String> = names.get()

    override fun lookup(hostname: String): List<InetAddress> {
        // The set holds lowercase hosts, so matching is case-insensitive; the chain gets the
        // lowercased name and the system resolver gets the name as given.
        val host = hostname.lowercase()
        if (host !in names.get()) return system.lookup(hostname)
        // Example: the chain fails at t=1000, so the pause runs until 61000; an owned lookup at
        // 30000 goes to the system resolver, and one at 61000 tries the chain again.
        if (clock() < restingUntil.get()) return system.lookup(hostname)
        for (resolver in resolvers) {
            try {
                val found = resolver.lookup(host)
                if (found.isNotEmpty()) return found
            } catch (_: IOException) {
                // try the next resolver, then the system
            }
        }
        // Reached when every resolver returned nothing or threw an IOException. With an empty
        // resolver list this happens on every owned lookup.
        restingUntil.set(clock() + RESTING_MILLIS)
        return system.lookup(hostname)
    }

    companion object {
        const val RESTING_MILLIS = 60_000L

        /** Hostnames worth answering for: dotted public names only. */
        fun hostsOf(origins: Collection<String>): Set<String> {
            return origins
                .mapNotNull {
                    try {
                        URI(it.trim()).host?.lowercase()
                    } catch (_: URISyntaxException) {
                        null
                    }
                }
                .filter { '.' in it && ':' !in it && it.any(Char::isLetter) }
                .filterNot { it.endsWith(".localhost") || it.endsWith(".test") }
                .toSet()
        }
    }
}
