/*
 * Decodes a filesDir photo with the 1024 bound passed to MealMedia.decode and resolves the promise
 * with MealFood.recognize's output.
 */
package expo.modules.mealphotos

import android.net.Uri
import expo.modules.kotlin.Promise
import java.io.File

internal class FoodRecognizeTask(
  private val module: MealPhotosModule,
  private val name: String,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    val file = File(module.ctx.filesDir, name)
    val bitmap =
      if (MealMedia.safe(name) && file.isFile) MealMedia.decode(module.ctx, Uri.fromFile(file), 1024) else null
    // An unsafe name, a missing file or a failed decode all reject with FOOD_IMAGE before
    // recognition runs.
    if (bitmap == null) return promise.reject("FOOD_IMAGE", "분류할 사진을 읽지 못했어요.", null)
    try {
      promise.resolve(MealFood.recognize(module.ctx, bitmap))
    } catch (error: Exception) {
      // Falls back to the code itself when the exception has no message.
      promise.reject("FOOD_MODEL", error.message ?: "FOOD_MODEL", error)
    }
  }
}
