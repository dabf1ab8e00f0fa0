// Stand-in for Expo's AppContext: what the host app hands a module (its context, the activity in
// front, the permissions module).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.interfaces.permissions.Permissions

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  val permissions: Permissions?,
)
