package expo.modules.mealphotos

internal class MealLiveSyncSecondTask(
  private val module: MealPhotosModule,
  private val text: String?,
) : Runnable {
  /**
   * Same body as MealLiveSyncFirstTask: text, possibly null, goes straight to MealLive.sync.
   */
  override fun run() {
    MealLive.sync(module.ctx, text)
  }
}
