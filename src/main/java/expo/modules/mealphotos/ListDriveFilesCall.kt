/*
 * Defers listing dir through MealDrive until invoked, then returns that call's result unchanged.
 */
package expo.modules.mealphotos

class ListDriveFilesCall(private val module: MealPhotosModule, private val dir: String) : () -> Any? {
    override fun invoke(): Any? = MealDrive.list(module.ctx, dir)
}
