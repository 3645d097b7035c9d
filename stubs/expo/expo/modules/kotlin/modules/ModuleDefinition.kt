// Stand-in for the Expo host's ModuleDefinition.
package expo.modules.kotlin.modules

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.functions.Queues

class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  val functions = mutableMapOf<String, DefinedFunction>()
  var onDestroy = {}

  init {
    body()
  }

  /**
   * Name ignores its argument in this stub; in Expo it sets the name JavaScript uses for the
   * module.
   */
  fun Name(name: String) {}
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun <R> Function(name: String, body: () -> R) = define(name, false) { body() }
  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) = define(name, true) { body(it[0] as P0) }
  fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) = define(name, true) { body(it[0] as P0, it[1] as P1) }
  fun <R, P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> R) =
    define(name, true) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  private fun define(name: String, async: Boolean, body: (Array<out Any?>) -> Any?) =
    DefinedFunction(async, body).also { functions[name] = it }
}

class DefinedFunction(val async: Boolean, private val body: (Array<out Any?>) -> Any?) {
  private var queue: Queues? = null

  fun runOnQueue(queue: Queues) {
    this.queue = queue
  }

  fun call(vararg args: Any?): Any? = if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post { body(args) } else body(args)
}
