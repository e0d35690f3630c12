/*
 * Tests OwnNamesDns with logging fake resolvers and a clock the test moves. Owned hosts try the
 * chain in order before falling back to the system resolver. A failed chain leaves the host to the
 * system for RESTING_MILLIS, and own() replaces earlier runtime origins. A second class checks
 * that React Native's networking client uses this resolver.
 */
package com.midelor

import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.IOException
import java.net.InetAddress
import okhttp3.Dns
import org.junit.Assert.assertEquals
import org.junit.Test

class OwnNamesDnsTest {
  private val calls = mutableListOf<String>()
  /**
   * A fake clock that the resolver reads through its last argument; tests advance it instead of
   * sleeping.
   */
  private var now = 1_000L

  /**
   * Each fake logs its name and the host before answering, so calls records both the order and
   * which resolvers ran.
   */
  private fun resolver(name: String, answer: () -> List<InetAddress>) = object : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
      calls += "$name $hostname"
      return answer()
    }
  }

  private fun address(last: Int) = InetAddress.getByAddress(byteArrayOf(10, 0, 0, last.toByte()))

  private val system = resolver("system") { listOf(address(9)) }

  @Test
  fun ownedNamesGoThroughTheChainInOrderThenTheSystem() {
    val dns = OwnNamesDns(
      listOf(resolver("first") { emptyList() }, resolver("second") { listOf(address(2)) }),
      listOf("https://Site.example"),
      system,
    ) { now }
    // Owned-name matching ignores case: the origin and the query differ in case, and the log shows
    // the lowercase host.
    assertEquals(listOf(address(2)), dns.lookup("SITE.example"))
    assertEquals(listOf(address(9)), dns.lookup("other.example"))
    assertEquals(listOf("first site.example", "second site.example", "system other.example"), calls)
  }

  @Test
  fun aFailedChainRestsOnTheSystemForAMinute() {
    val dns = OwnNamesDns(
      listOf(resolver("first") { throw IOException("down") }, resolver("second") { emptyList() }),
      listOf("https://site.example"),
      system,
    ) { now }
    assertEquals(listOf(address(9)), dns.lookup("site.example"))
    // One millisecond short of RESTING_MILLIS only the system answers; at exactly that much time
    // the chain is tried again.
    now += OwnNamesDns.RESTING_MILLIS - 1
    dns.lookup("site.example")
    now += 1
    dns.lookup("site.example")
    assertEquals(
      listOf(
        "first site.example", "second site.example", "system site.example",
        "system site.example",
        "first site.example", "second site.example", "system site.example",
      ),
      calls,
    )
  }

  @Test
  fun hostsOfKeepsDottedPublicNamesOnly() {
    // Paths, ports, spaces and case are dropped. Undotted names, .localhost and .test names, IP
    // literals and non-URIs give nothing.
    assertEquals(
      setOf("a.example", "b.example"),
      OwnNamesDns.hostsOf(
        listOf(
          " https://A.example/path ", "https://b.example:8443", "https://localhost", "https://x.localhost",
          "https://y.test", "https://10.0.0.1", "https://[::1]", "not a uri", "mailto:someone",
        ),
      ),
    )
  }

  @Test
  fun ownReplacesEarlierOriginsAndKeepsTheBakedOnes() {
    val dns = OwnNamesDns(emptyList(), listOf("https://site.example"), system) { now }
    dns.own(listOf("https://one.example"))
    dns.own(listOf("https://two.example"))
    // one.example is gone after the second own call, while site.example from the constructor
    // stays.
    assertEquals(setOf("site.example", "two.example"), dns.owned())
  }
}

/** MainApplication's install: the client that React Native's networking builds uses the app's resolver. */
class OwnNamesInstallTest : ConsoleTest() {
  @Test
  fun networkingClientResolvesThroughOwnedNamesThatOwnChanges() {
    val dns = OkHttpClientProvider.createClient(console.application).dns as OwnNamesDns
    assertEquals(setOf("site.example"), dns.owned())
    // The null entry is skipped, and the two origins join the one given at construction.
    run("OwnNamesModule.own [\"https://a.example\", null, \"https://b.example\"]")
    assertEquals(setOf("site.example", "a.example", "b.example"), dns.owned())
    run("OwnNamesModule.own [\"https://c.example\"]")
    assertEquals(setOf("site.example", "c.example"), dns.owned())
  }
}
