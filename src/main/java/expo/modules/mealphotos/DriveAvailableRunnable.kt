/*
 * Resolves the promise with MealDrive.available for the module's context when run.
 */
package expo.modules.mealphotos

import expo.modules.kotlin.Promise

class DriveAvailableRunnable(private val promise: Promise, private val module: MealPhotosModule) : Runnable {
  override fun run() {
    promise.resolve(MealDrive.available(module.ctx))
  }
}
