/*
 * Acts on the write-permission answer: when granted, turn runs on the module's work executor;
 * otherwise the result resolves with original set to false.
 */
package expo.modules.mealphotos

import expo.modules.kotlin.Promise

internal class OriginalChoiceHandler(
  private val module: MealPhotosModule,
  private val result: MutableMap<String, Any>,
  private val promise: Promise,
  private val turn: () -> Unit,
) : (Boolean) -> Unit {
  override operator fun invoke(granted: Boolean) {
    if (granted) module.work.execute(RunTurnTask(turn)) else {
      result["original"] = false
      promise.resolve(result)
    }
  }
}
