// Stand-in for the Expo host's module base class and the context that it hands each module.
package expo.modules.kotlin.modules

import android.app.Activity

class AppContext {
  var currentActivity: Activity? = null
}

abstract class Module {
  /**
   * Starts with no currentActivity until a caller sets one.
   */
  var appContext = AppContext()

  abstract fun definition(): ModuleDefinition
}
