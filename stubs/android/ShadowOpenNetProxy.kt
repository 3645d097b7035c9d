// Stand-in for the native library open_net_proxy: it listens and probes, but forwards nothing and speaks no TLS.
package stubs

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "unnamed.OpenNetProxyModule\$Companion")
class ShadowOpenNetProxy {
  private var server: ServerSocket? = null

  @Implementation
  fun startWssProxyNative(bindAddress: String): String = try {
    val uri = URI("tcp://$bindAddress")
    server = server ?: ServerSocket(uri.port, 50, InetAddress.getByName(uri.host))
    wssProxyStatusNative()
  } catch (error: Exception) {
    "error: ${error.message}"
  }

  @Implementation
  fun probeWssProxyNative(targetUrl: String, hostHeader: String?): String = try {
    val uri = URI(targetUrl)
    Socket().use {
      it.connect(InetSocketAddress(uri.host, uri.port), 3000)
      it.soTimeout = 3000
      it.getOutputStream().write("GET ${uri.rawPath.ifEmpty { "/" }} HTTP/1.1\r\nHost: ${hostHeader?.ifEmpty { null } ?: uri.authority}\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n".toByteArray())
      it.getInputStream().bufferedReader().readLine() ?: "error: no reply"
    }
  } catch (error: Exception) {
    "error: ${error.message}"
  }

  @Implementation
  fun stopWssProxyNative() {
    server?.close()
    server = null
  }

  @Implementation
  fun wssProxyStatusNative() = server?.run { "listening ${inetAddress.hostAddress}:$localPort" } ?: "stopped"
}
