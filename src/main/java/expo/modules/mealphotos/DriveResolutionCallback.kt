/*
 * Handles a Drive authorization result: when user input is needed it launches the resolution
 * intent on the UI thread, otherwise it resolves true only when MealDrive.accept returns non-null.
 */
package expo.modules.mealphotos

import android.app.Activity
import com.google.android.gms.auth.api.identity.AuthorizationResult
import expo.modules.kotlin.Promise

class DriveResolutionCallback(private val activity: Activity, private val promise: Promise, private val module: MealPhotosModule) : (AuthorizationResult) -> Unit {
  override fun invoke(result: AuthorizationResult) {
    if (result.hasResolution()) {
      activity.runOnUiThread {
        try {
          // The promise is stored before launching, and if the launch throws it is cleared and
          // false is resolved.
          module.drivePending = promise
          activity.startIntentSenderForResult(result.pendingIntent!!.intentSender, module.DRIVE_CODE, null, 0, 0, 0)
        } catch (_: Exception) {
          module.drivePending = null
          promise.resolve(false)
        }
      }
    } else {
      promise.resolve(MealDrive.accept(result) != null)
    }
  }
}
