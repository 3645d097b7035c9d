// Stand-in for the device's WebView provider: it keeps the proxy rules it is given and applies them to nothing.
package org.chromium.support_lib_glue

import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

object SupportLibReflectionUtil {
  var proxyRules = listOf<List<String>>()

  private val proxyController = InvocationHandler { _, method, args ->
    proxyRules = if (method.name == "setProxyOverride") (args[0] as Array<Array<String>>).map { it.toList() } else listOf()
    (args.last() as Executor).execute(args[args.size - 2] as Runnable)
  }

  /**
   * Reports a fixed feature list, unlike a real WebView provider, whose supported features depend
   * on the installed WebView.
   */
  @JvmStatic
  fun createWebViewProviderFactory() = InvocationHandler { _, method, _ ->
    if (method.name == "getProxyController") proxyController else arrayOf("PROXY_OVERRIDE:3")
  }
}

@Implements(WebView::class)
class ShadowWebViewProvider : ShadowWebView() {
  companion object {
    @JvmStatic
    @Implementation
    fun getWebViewClassLoader(): ClassLoader = SupportLibReflectionUtil::class.java.classLoader
  }
}
