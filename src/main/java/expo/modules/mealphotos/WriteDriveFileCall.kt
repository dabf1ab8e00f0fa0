/*
 * Defers writing text under name through MealDrive until invoked, then returns true.
 */
package expo.modules.mealphotos

class WriteDriveFileCall(
    private val module: MealPhotosModule,
    private val name: String,
    private val text: String,
) : () -> Any? {
    override fun invoke(): Any? {
        // If this write throws, the exception propagates and true is never returned.
        MealDrive.write(module.ctx, name, text)
        return true
    }
}
