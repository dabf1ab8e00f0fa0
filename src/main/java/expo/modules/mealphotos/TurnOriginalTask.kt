/*
 * Turns an original media item by advancing its EXIF orientation 90 degrees without touching
 * pixels, then resolves the shared result map with original set to whether that worked.
 */
package expo.modules.mealphotos

import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import expo.modules.kotlin.Promise

internal class TurnOriginalTask(
  private val module: MealPhotosModule,
  private val uri: Uri,
  private val result: MutableMap<String, Any>,
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    @Suppress("TooGenericExceptionCaught")
    val turned = try {
      // A null descriptor counts as failure; use closes the descriptor after saveAttributes writes
      // in place.
      module.ctx.contentResolver.openFileDescriptor(uri, "rw")?.use { descriptor ->
        val exif = ExifInterface(descriptor.fileDescriptor)
        // Cycles normal, 90, 180, 270, back to normal; any other value, including mirrored or
        // undefined, restarts at 90.
        val next = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
          ExifInterface.ORIENTATION_ROTATE_90 -> ExifInterface.ORIENTATION_ROTATE_180
          ExifInterface.ORIENTATION_ROTATE_180 -> ExifInterface.ORIENTATION_ROTATE_270
          ExifInterface.ORIENTATION_ROTATE_270 -> ExifInterface.ORIENTATION_NORMAL
          else -> ExifInterface.ORIENTATION_ROTATE_90
        }
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, next.toString())
        exif.saveAttributes()
        true
      } ?: false
    } catch (_: Exception) {
      false
    }
    result["original"] = turned
    promise.resolve(result)
  }
}
