package expo.modules.mealphotos

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import expo.modules.kotlin.Promise
import java.io.File

internal class RotatePhotoTask(
  private val path: String,
  private val module: MealPhotosModule,
  private val assetId: String?,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    val result = mutableMapOf<String, Any>()
    @Suppress("TooGenericExceptionCaught")
    try {
      if (MealMedia.safe(path)) {
        val file = File(module.ctx.filesDir, path)
        if (file.isFile) {
          MealMedia.decode(module.ctx, Uri.fromFile(file), 4096)?.let { old ->
            var version = path.substringBeforeLast('.')
            // Drops an earlier _r<seconds> suffix so suffixes never pile up, e.g. meal_r12.jpg
            // becomes meal_r<now>.jpg.
            version = version.replace(Regex("_r[0-9]+$"), "")
            val next = "${version}_r${System.currentTimeMillis() / 1000}.jpg"
            val turned = Bitmap.createBitmap(
              old,
              0,
              0,
              old.width,
              old.height,
              Matrix().apply { postRotate(90f) },
              true,
            )
            // The old file is deleted only after the new JPEG is written, unless a turn within the
            // same second wrote it under the old name; on failure path stays absent.
            if (MealMedia.jpeg(turned, MealMedia.file(module.ctx, next), 90)) {
              if (next != path) file.delete()
              result["path"] = next
            }
          }
        }
      }
    } catch (_: Exception) {
      // The visible image stays valid when replacing the local copy fails.
    }
    // Without a usable asset id the result resolves with only the local path, if any.
    val id = MealMedia.idOf(assetId) ?: return promise.resolve(result)
    val uri = MealMedia.uri(id)
    val turn = TurnOriginalTask(module, uri, result, promise)
    // Android 11 and later ask the user through a write request before the original is edited.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      module.askMedia(MediaStore.createWriteRequest(module.ctx.contentResolver, listOf(uri)), OriginalChoiceHandler(module, result, promise, turn))
    } else turn()
  }
}
