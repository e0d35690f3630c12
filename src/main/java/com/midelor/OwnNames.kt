package com.midelor

import android.content.Context
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Installs the app's resolver into React Native's OkHttp client, backed by
 * public DNS-over-HTTPS resolvers.
 */
internal object OwnNames {
  /**
   * Volatile so that own() sees an instance set by install on another thread.
   */
  @Volatile private var installed: OwnNamesDns? = null

  /**
   * Builds the resolver and makes React Native's OkHttp client factory use it.
   */
  fun install(
    context: Context,
    baked: Collection<String>,
  ) {
    // Shared client for the DNS-over-HTTPS resolvers, with a small disk cache.
    val cacheClient =
      OkHttpClient
        .Builder()
        .cache(Cache(File(context.cacheDir, "own-names"), DNS_CACHE_BYTES))
        .connectTimeout(2, TimeUnit.SECONDS)
        .callTimeout(3, TimeUnit.SECONDS)
        .build()

    // One resolver per service, all sharing cacheClient. Each call gets 2 s to connect and 3 s in
    // total.
    val publicResolvers =
      resolvers().map { (url, bootstrap) ->
        DnsOverHttps
          .Builder()
          .client(cacheClient)
          .url(url.toHttpUrl())
          // Fixed addresses, so the resolver's own host needs no lookup.
          .bootstrapDnsHosts(bootstrap.map { InetAddress.getByName(it) })
          .build()
      }

    val dns = OwnNamesDns(publicResolvers, baked)
    installed = dns

    // The application context, so the factory holds no Activity.
    val appContext = context.applicationContext
    // The factory runs for every client React Native builds, and each client gets the same
    // resolver.
    OkHttpClientProvider.setOkHttpClientFactory {
      OkHttpClientProvider
        .createClientBuilder(appContext)
        .dns(dns)
        .build()
    }
  }

  /** Adds origins to the installed resolver's own names, if it is installed. */
  fun own(origins: Collection<String>) {
    // Before install has run, this does nothing.
    installed?.own(origins)
  }

  /**
   * 256 × 1024 = 262144 bytes.
   */
  private const val DNS_CACHE_BYTES = 256L * 1024L // 256 KiB

  /**
   * The resolvers that the own-names.resolvers property names (comma-separated URLs whose host is
   * an address, such as resolvers on this machine), or else the public services.
   */
  private fun resolvers(): List<Pair<String, List<String>>> =
    System.getProperty("own-names.resolvers")?.split(',')?.map { it to listOf(it.toHttpUrl().host) }
      ?: PUBLIC_RESOLVERS

  private val PUBLIC_RESOLVERS =
    listOf(
      "https://cloudflare-dns.com/dns-query" to listOf("1.1.1.1", "1.0.0.1"),
      "https://dns.google/dns-query" to listOf("8.8.8.8", "8.8.4.4"),
      "https://dns.quad9.net/dns-query" to listOf("9.9.9.9", "149.112.112.112"),
    )
}
