/*
 * Builds a large preview for one media id, decoded with a bound of 2400 and saved as a quality-90
 * JPEG.
 */
package expo.modules.mealphotos

import android.net.Uri
import java.io.File
import java.util.UUID

class LargePreviewTask(private val localId: String, private val module: MealPhotosModule) : () -> Any? {
  override fun invoke() = run {
    val id = MealMedia.idOf(localId)
    if (id == null) {
      null
    } else {
      val dir = File(module.ctx.cacheDir, "mealnote-large-previews")
      dir.mkdirs()
      MealMedia.cleanOld(dir)
      val bitmap = MealMedia.decode(module.ctx, MealMedia.uri(id), 2400)
      if (bitmap == null) {
        null
      } else {
        val file = File(dir, "${UUID.randomUUID()}.jpg")
        // Returns null when the id cannot be mapped, decoding gives no bitmap or the write fails;
        // each call writes a new randomly named file.
        if (MealMedia.jpeg(bitmap, file, 90)) Uri.fromFile(file).toString() else null
      }
    }
  }
}
