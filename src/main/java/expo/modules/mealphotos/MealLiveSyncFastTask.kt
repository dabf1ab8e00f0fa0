/*
 * Runs MealLive.sync with the given text, which may be null.
 */
package expo.modules.mealphotos

internal class MealLiveSyncFastTask(
  private val module: MealPhotosModule,
  private val text: String?,
) : Runnable {
  override fun run() {
    MealLive.sync(module.ctx, text)
  }
}
