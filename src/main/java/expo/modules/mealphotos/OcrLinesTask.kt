/*
 * Runs OCR on an image URI decoded with the 2400 bound and resolves with the recognized line texts
 * joined by newlines.
 */
package expo.modules.mealphotos

import android.net.Uri
import expo.modules.kotlin.Promise

internal class OcrLinesTask(
  private val module: MealPhotosModule,
  private val uriString: String,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    val bitmap = MealMedia.decode(module.ctx, Uri.parse(uriString), 2400)
    // A failed decode rejects with IMAGE, while OCR exceptions reject with OCR.
    if (bitmap == null) return promise.reject("IMAGE", "사진을 읽을 수 없어요", null)
    try {
      promise.resolve(MealFood.lines(bitmap).joinToString("\n", transform = { line -> line.text }))
    } catch (error: Exception) {
      promise.reject("OCR", "사진의 글자를 읽지 못했어요", error)
    }
  }
}
