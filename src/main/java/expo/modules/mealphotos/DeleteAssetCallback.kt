/*
 * Deletes the content URI after a permission answer, resolving true only when permission was
 * granted and at least one row was removed.
 */
package expo.modules.mealphotos

import android.net.Uri
import expo.modules.kotlin.Promise

internal class DeleteAssetCallback(
  private val promise: Promise,
  private val module: MealPhotosModule,
  private val uri: Uri,
) : (Boolean) -> Unit {
  override operator fun invoke(granted: Boolean) {
    @Suppress("TooGenericExceptionCaught")
    val deleted = granted && try {
      module.ctx.contentResolver.delete(uri, null, null) > 0
    } catch (_: Exception) {
      false
    }
    promise.resolve(deleted)
  }
}
