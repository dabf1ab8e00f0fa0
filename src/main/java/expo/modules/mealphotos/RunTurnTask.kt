/*
 * Wraps turn as a Runnable so an executor can run it.
 */
package expo.modules.mealphotos

internal class RunTurnTask(
  private val turn: () -> Unit,
) : Runnable {
  override fun run() {
    turn()
  }
}
