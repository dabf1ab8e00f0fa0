/*
 * Supplies the KType of Boolean whenever this function object is invoked.
 */
package expo.modules.mealphotos

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionType21 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Boolean>()
  }
}
