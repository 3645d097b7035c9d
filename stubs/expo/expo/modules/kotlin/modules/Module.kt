// Stand-in for the Expo host's Module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
  abstract fun definition(): ModuleDefinition
}
