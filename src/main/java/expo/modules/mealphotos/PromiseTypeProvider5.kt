/*
 * Returns the KType for the expo Promise class on each invoke call.
 */
package expo.modules.mealphotos

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PromiseTypeProvider5 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
