/*
 * Adds FLAG_KEEP_SCREEN_ON to the activity's window when keepOn is true and clears it otherwise.
 */
package expo.modules.mealphotos

import android.app.Activity
import android.view.WindowManager

class ScreenKeepOnRunnable(private val keepOn: Boolean, private val activity: Activity) : Runnable {
  override fun run() {
    if (keepOn) {
      activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }
}
