/*
 * Runs OCR on a decoded image at up to four rotations and resolves with the chosen rotation's
 * boxed lines. Each entry holds text, left edge, vertical center measured up from the bottom,
 * width and height, all as fractions of the rotated image's size.
 */
package expo.modules.mealphotos

import android.net.Uri
import expo.modules.kotlin.Promise

internal class OcrRotationTask(
  private val module: MealPhotosModule,
  private val uriString: String,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    val bitmap = MealMedia.decode(module.ctx, Uri.parse(uriString), 2400)
    if (bitmap == null) return promise.reject("IMAGE", "사진을 읽을 수 없어요", null)
    var best = emptyList<List<Any?>>()
    var bestHangul = -1
    // Try each rotation and keep the result with the most Hangul syllables.
    for (rotation in listOf(0, 90, 270, 180)) {
      val rotated = try {
        MealFood.lines(bitmap, rotation)
      } catch (_: Exception) {
        continue
      }
      // At 90 or 270 degrees width and height swap, e.g. a 3000x4000 bitmap is measured as
      // 4000x3000.
      val displayed = rotation % 180 == 0
      val width = if (displayed) bitmap.width.toDouble() else bitmap.height.toDouble()
      val height = if (displayed) bitmap.height.toDouble() else bitmap.width.toDouble()
      val lines = rotated.mapNotNull { line ->
        val box = line.boundingBox ?: return@mapNotNull null
        // Box values are normalized to the rotated image size.
        listOf(
          line.text,
          box.left / width,
          1.0 - (box.exactCenterY() / height),
          box.width() / width,
          box.height() / height,
        )
      }
      val hangulCount = lines.sumOf { boxed -> (boxed[0] as String)
        .filter { character -> character in '\uAC00'..'\uD7A3' }
        .length }
      // Ties keep the earlier rotation.
      if (hangulCount > bestHangul) {
        best = lines
        bestHangul = hangulCount
      }
      // A readable upright result skips the remaining rotations.
      if (rotation == 0 && hangulCount >= 40) break
    }
    // This stays -1 only when every rotation threw; a pass that succeeds with no lines still
    // resolves with an empty list.
    if (bestHangul < 0) {
      promise.reject("OCR", "사진의 글자를 읽지 못했어요", null)
    } else {
      promise.resolve(best)
    }
  }
}
