/*
 * Returns the Kotlin type descriptor for String each time it is invoked.
 */
package expo.modules.mealphotos

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionWithPromiseType8 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
