/*
 * Returns true if the named local file exists or MealDrive fetches it; names containing '..'
 * return false.
 */
package expo.modules.mealphotos

internal class DriveGetTask(
  private val name: String,
  private val module: MealPhotosModule,
) : () -> Any? {
  override fun invoke(): Any? {
    if (name.contains("..")) return false
    val file = MealMedia.file(module.ctx, name)
    return file.exists() || MealDrive.get(module.ctx, name, file)
  }
}
