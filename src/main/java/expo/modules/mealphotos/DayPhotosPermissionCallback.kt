/*
 * Answers a photo-permission request for one day's photos. A denial resolves at once with denied
 * set and an empty list. Otherwise the work runs inside module.bg: it queries assets between
 * fromMs and toMs, writes small JPEG thumbnails into a cache folder and resolves one page with
 * paging fields.
 */
package expo.modules.mealphotos

import android.net.Uri
import expo.modules.kotlin.Promise
import java.io.File
import java.util.UUID
import kotlin.math.min

class DayPhotosPermissionCallback(private val promise: Promise, private val module: MealPhotosModule, private val fromMs: Double, private val toMs: Double, private val offset: Int) : (Boolean, Boolean) -> Unit {
  override fun invoke(granted: Boolean, limited: Boolean) {
    if (!granted) {
      promise.resolve(mapOf("denied" to true, "photos" to emptyList<Any>()))
    } else {
      module.bg(promise, "PHOTO") {
        val assets = MealMedia.query(module.ctx, fromMs.toLong(), toMs.toLong(), true)
        val dir = File(module.ctx.cacheDir, "mealnote-day-photos")
        dir.mkdirs()
        MealMedia.cleanOld(dir)
        // One page of at most 100 photos starting at offset.
        val end = min(assets.size, offset + 100)
        // With 130 assets and offset 90, end is 100, so indices 90 to 99 are mapped and next is
        // 100; an offset past the size gives an empty page with next equal to the total.
        val photos = (offset until end).map { index ->
          val asset = assets[index]
          val uri = MealMedia.uri(asset.id)
          val photo = mutableMapOf<String, Any>("id" to asset.id.toString(), "assetId" to asset.id.toString(), "date" to asset.taken.toDouble())
          MealMedia.location(MealMedia.exif(module.ctx, uri))?.let { photo["location"] = it }
          MealMedia.decode(module.ctx, uri, 320)?.let { bitmap ->
            val file = File(dir, "${UUID.randomUUID()}.jpg")
            // Only a successful JPEG write adds uri, so a photo may carry id and date but no uri.
            if (MealMedia.jpeg(bitmap, file, 75)) photo["uri"] = Uri.fromFile(file).toString()
          }
          photo
        }
        mapOf("photos" to photos, "total" to assets.size, "next" to end, "limited" to limited)
      }
    }
  }
}
