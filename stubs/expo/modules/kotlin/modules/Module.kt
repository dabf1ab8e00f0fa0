// Stand-in for Expo's Module base class (expo-modules-core). The host sets appContext and listens
// for events, as Expo's runtime does for the JS side.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  // the JS side's listener for sendEvent
  var eventListener: ((String, Map<String, Any?>?) -> Unit)? = null

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    eventListener?.invoke(name, body)
  }

  abstract fun definition(): ModuleDefinitionBuilder
}
