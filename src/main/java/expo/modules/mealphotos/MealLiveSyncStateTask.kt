package expo.modules.mealphotos

internal class MealLiveSyncStateTask(
  private val module: MealPhotosModule,
  private val text: String?,
) : Runnable {
  /**
   * Same body as MealLiveSyncFastTask: text, possibly null, goes straight to MealLive.sync.
   */
  override fun run() {
    MealLive.sync(module.ctx, text)
  }
}
