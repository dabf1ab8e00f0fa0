/*
 * Uploads a regular file under filesDir through MealDrive, returning false for names with '..' or
 * non-files.
 */
package expo.modules.mealphotos

import java.io.File

internal class DrivePutTask(
  private val module: MealPhotosModule,
  private val name: String,
) : () -> Any? {
  override fun invoke(): Any? {
    val file = File(module.ctx.filesDir, name)
    return !name.contains("..") && file.isFile && MealDrive.put(module.ctx, name, file)
  }
}
