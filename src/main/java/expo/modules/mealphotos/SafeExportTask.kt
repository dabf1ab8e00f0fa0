/*
 * Exports one media item as a quality-85 JPEG under the given name. Returns false if the name
 * fails MealMedia.safe, the id cannot be mapped or decoding fails.
 */
package expo.modules.mealphotos

class SafeExportTask(private val localId: String, private val name: String, private val module: MealPhotosModule, private val maxPixel: Double) : () -> Any? {
  override fun invoke() = run {
    val id = MealMedia.idOf(localId)
    if (!MealMedia.safe(name) || id == null) {
      false
    } else {
      // maxPixel is truncated, then raised to at least 64: 10.7 becomes 64 and 1200.9 becomes
      // 1200.
      val bitmap = MealMedia.decode(module.ctx, MealMedia.uri(id), maxPixel.toInt().coerceAtLeast(64))
      if (bitmap == null) false else MealMedia.jpeg(bitmap, MealMedia.file(module.ctx, name), 85)
    }
  }
}
