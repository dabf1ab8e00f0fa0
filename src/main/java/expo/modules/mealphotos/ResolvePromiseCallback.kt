/*
 * Resolves the promise with the granted flag as received.
 */
package expo.modules.mealphotos

import expo.modules.kotlin.Promise

internal class ResolvePromiseCallback(
  private val promise: Promise,
) : (Boolean) -> Unit {
  override operator fun invoke(granted: Boolean) {
    promise.resolve(granted)
  }
}
