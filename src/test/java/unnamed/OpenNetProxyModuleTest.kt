/*
 * Drives OpenNetProxyModule through its definition's function table under Robolectric and checks
 * each answer. The call extension is the single entry point. Plain functions return directly.
 * Async ones get a Promise that turns resolve or reject into a value, after the main looper is
 * idled so bodies posted there run. Proxy-rule checks read the rules recorded in
 * SupportLibReflectionUtil.
 */
package unnamed

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.chromium.support_lib_glue.SupportLibReflectionUtil.proxyRules
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * getValue throws NoSuchElementException for a name the definition lacks. A rejection becomes the
 * string "rejected <code>", so tests can compare it like any other answer.
 */
fun OpenNetProxyModule.call(name: String, vararg args: Any?): Any? {
  val function = definition().functions.getValue(name)
  if (!function.async) return function.call(*args)
  val settled = CompletableFuture<Any?>()
  function.call(*args, object : Promise {
    override fun resolve(value: Any?) { settled.complete(value) }
    override fun reject(code: String, message: String?, cause: Throwable?) { settled.complete("rejected $code") }
  })
  // Runs anything posted to the main looper, such as a body on the MAIN queue; get then waits at
  // most 9 seconds and throws if nothing settled the promise.
  ShadowLooper.idleMainLooper()
  return settled.get(9, TimeUnit.SECONDS)
}

fun hostedModule() = OpenNetProxyModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication()) }

@RunWith(RobolectricTestRunner::class)
class OpenNetProxyExample {
  @Test
  fun run() {
    val module = hostedModule()
    for (line in listOf("supportsWebViewProxy", "supportsNativeWss", "startWss 127.0.0.1:8787", "wssStatus",
        "probeWss ws://127.0.0.1:8787/ example.org", "setWebViewProxy 127.0.0.1:8787", "clearWebViewProxy", "stopWss")) {
      val words = line.split(" ")
      println("$line -> ${module.call(words[0], *words.drop(1).toTypedArray())}")
    }
  }
}

@RunWith(RobolectricTestRunner::class)
class OpenNetProxyModuleTest {
  private val module = hostedModule()

  @Test
  fun supportsNativeWssAndWebViewProxy() {
    assertEquals(true, module.call("supportsNativeWss"))
    assertEquals(true, module.call("supportsWebViewProxy"))
  }

  @Test
  fun startsReportsStopsAndFailsToListen() {
    // Port 0 lets the system pick a free port, so only the prefix of the answer is fixed.
    val answer = module.call("startWss", "127.0.0.1:0") as String
    assert(answer.startsWith("listening 127.0.0.1:"))
    assertEquals(answer, module.call("wssStatus"))
    module.call("stopWss")
    assertEquals("stopped", module.call("wssStatus"))
    // An address without a port must come back as an "error: " string rather than throw.
    assert((module.call("startWss", "127.0.0.1") as String).startsWith("error: "))
  }

  @Test
  fun probeSendsTheUpgradeAndAnswersTheStatusLine() {
    ServerSocket(0).use { server ->
      val peer = CompletableFuture.supplyAsync { server.accept().apply { getOutputStream().write("HTTP/1.1 101 Go\r\n".toByteArray()) } }
      assertEquals("HTTP/1.1 101 Go", module.call("probeWss", "ws://127.0.0.1:${server.localPort}/t", "relay"))
      val request = String(peer.get().getInputStream().readAllBytes())
      assertEquals("GET /t HTTP/1.1\r\nHost: relay\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n", request)
    }
  }

  @Test
  fun setsAndClearsTheWebViewProxy() {
    assertEquals(null, module.call("setWebViewProxy", "127.0.0.1:8787"))
    assertEquals(listOf(listOf("*", "http://127.0.0.1:8787"), listOf("*", "direct://")), proxyRules)
    assertEquals(null, module.call("clearWebViewProxy"))
    assertEquals(listOf<Any>(), proxyRules)
    // An AppContext with no context must make setWebViewProxy reject with code no_context.
    module.appContext = AppContext(null)
    assertEquals("rejected no_context", module.call("setWebViewProxy", "127.0.0.1:8787"))
  }
}
