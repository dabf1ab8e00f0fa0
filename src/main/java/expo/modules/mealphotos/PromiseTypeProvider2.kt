/*
 * Supplies the reflected KType of the expo Promise class when invoked.
 */
package expo.modules.mealphotos

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PromiseTypeProvider2 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
