/*
 * Runs MealDrive.remove for name on invoke, then returns null as its result.
 */
package expo.modules.mealphotos

class RemoveDriveFileCall(private val module: MealPhotosModule, private val name: String) : () -> Any? {
    override fun invoke(): Any? { MealDrive.remove(module.ctx, name); return null }
}
