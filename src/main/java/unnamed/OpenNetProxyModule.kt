/*
 * Exposes an Expo module named "OpenNetProxy" to JavaScript. It sends Android WebView traffic
 * through a local HTTP proxy and drives a native WSS proxy library through JNI. The WebView proxy
 * calls first check the PROXY_OVERRIDE feature and the React context. They then apply or clear the
 * override on the main looper and settle the promise from a callback on the module's single-thread
 * executor. The WSS calls go through companion wrappers that run native code only on API 29 and
 * above, and that turn a missing library into fixed string results.
 */
package unnamed

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class OpenNetProxyModule : Module() {
  /**
   * Runs the ProxyController completion callbacks, so the proxy promises settle on this thread; it
   * is shut down when the module is destroyed.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()

  override fun definition() = ModuleDefinition {
    Name("OpenNetProxy")
    OnDestroy { executor.shutdown() }

    Function<Any>("supportsWebViewProxy") {
      WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)
    }

    Function<Any>("supportsNativeWss") {
      // This is the same API 29 check that the companion wrappers make before they call native
      // code.
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    AsyncFunction("startWss") { localUrl: String, promise: Promise ->
      promise.resolve(startWssNative(localUrl))
    }
    AsyncFunction("probeWss") { targetUrl: String, hostHeader: String, promise: Promise ->
      promise.resolve(probeWssNative(targetUrl, hostHeader))
    }
    Function<Any>("stopWss") { stopWssNative() }
    Function<Any>("wssStatus") { wssStatusNative() }

    AsyncFunction<Unit, String, Promise>("setWebViewProxy") { localUrl: String, promise: Promise ->
      if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
        promise.reject("proxy_override_unsupported", "WebView proxy override not supported", null)
        return@AsyncFunction
      }
      appContext.reactContext ?: run {
        promise.reject("no_context", "React context unavailable", null)
        return@AsyncFunction
      }
      Handler(Looper.getMainLooper()).post {
        try {
          val proxyUrl = "http://$localUrl"
          val proxyConfig = ProxyConfig.Builder()
            .addProxyRule(proxyUrl)
            .addDirect()
            .build()
          // The promise resolves only when the override has been applied and the callback runs on
          // executor; an exception while building or applying the config rejects it instead.
          ProxyController.getInstance().setProxyOverride(
            proxyConfig,
            executor,
            Runnable { promise.resolve(null) }
          )
        } catch (error: Exception) {
          promise.reject("set_proxy_failed", error.message, error)
        }
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction<Unit, Promise>("clearWebViewProxy") { promise: Promise ->
      if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
        promise.reject("proxy_override_unsupported", "WebView proxy override not supported", null)
        return@AsyncFunction
      }
      appContext.reactContext ?: run {
        promise.reject("no_context", "React context unavailable", null)
        return@AsyncFunction
      }
      Handler(Looper.getMainLooper()).post {
        try {
          // Restores WebView's default proxy settings and resolves the promise from the executor
          // once that completes.
          ProxyController.getInstance().clearProxyOverride(
            executor,
            Runnable { promise.resolve(null) }
          )
        } catch (error: Exception) {
          promise.reject("clear_proxy_failed", error.message, error)
        }
      }
    }.runOnQueue(Queues.MAIN)
  }

  companion object {
    private external fun startWssProxyNative(bindAddress: String): String
    private external fun probeWssProxyNative(targetUrl: String, hostHeader: String?): String
    private external fun stopWssProxyNative()
    private external fun wssProxyStatusNative(): String

    init {
      try {
        // Runs once, when the companion object is first initialized.
        System.loadLibrary("open_net_proxy")
      } catch (_: UnsatisfiedLinkError) {
        // Library not bundled; the WSS functions fall back to their defaults.
      }
    }

    private fun startWssNative(localUrl: String): Any {
      return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
          // Returns the native start result string unchanged; below API 29, or when the library is
          // absent, the caller gets "".
          startWssProxyNative(localUrl)
        } catch (error: UnsatisfiedLinkError) {
          ""
        }
      } else {
        ""
      }
    }

    private fun probeWssNative(targetUrl: String, hostHeader: String?): String {
      return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
          // Unlike the other wrappers, this one reports failures as descriptive strings:
          // "unsupported_api" below API 29, or "jni_error: " followed by the link error message.
          probeWssProxyNative(targetUrl, hostHeader)
        } catch (error: UnsatisfiedLinkError) {
          "jni_error: ${error.message ?: ""}"
        }
      } else {
        "unsupported_api"
      }
    }

    private fun stopWssNative() {
      // Below API 29 the call does nothing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
          stopWssProxyNative()
        } catch (error: UnsatisfiedLinkError) {
          // No native library present; safe no-op.
        }
      }
    }

    private fun wssStatusNative(): String {
      return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
          // An empty string stands for both an old API level and a missing library.
          wssProxyStatusNative()
        } catch (error: UnsatisfiedLinkError) {
          ""
        }
      } else {
        ""
      }
    }
  }
}
