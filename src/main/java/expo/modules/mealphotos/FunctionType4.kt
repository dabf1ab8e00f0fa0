/*
 * Supplies the KType of Double whenever this function object is invoked.
 */
package expo.modules.mealphotos

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionType4 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Double>()
  }
}
