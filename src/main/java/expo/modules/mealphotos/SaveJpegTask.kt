/*
 * Decodes an image URI with the 1600 bound and saves it as a quality-85 JPEG under name.
 */
package expo.modules.mealphotos

import android.net.Uri
import expo.modules.kotlin.Promise

internal class SaveJpegTask(
  private val promise: Promise,
  private val name: String,
  private val module: MealPhotosModule,
  private val uriString: String,
) : Runnable {
  override fun run() {
    // A failed decode gives null, and null == true resolves false.
    promise.resolve(
      MealMedia.safe(name) &&
        MealMedia.decode(module.ctx, Uri.parse(uriString), 1600)?.let { bitmap ->
          MealMedia.jpeg(bitmap, MealMedia.file(module.ctx, name), 85)
        } == true,
    )
  }
}
