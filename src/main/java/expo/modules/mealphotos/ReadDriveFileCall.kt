/*
 * Defers reading name through MealDrive until invoked, passing its result back unchanged.
 */
package expo.modules.mealphotos

class ReadDriveFileCall(private val module: MealPhotosModule, private val name: String) : () -> Any? {
    override fun invoke(): Any? = MealDrive.read(module.ctx, name)
}
