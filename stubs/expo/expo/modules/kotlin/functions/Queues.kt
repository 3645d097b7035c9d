// Stand-in for the Expo host's queues.
package expo.modules.kotlin.functions

enum class Queues { MAIN }
