/*
 * Supplies the KType of String whenever this function object is invoked.
 */
package expo.modules.mealphotos

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionType10 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
