/*
 * Supplies the reflected KType of non-null Int whenever it is invoked.
 */
package expo.modules.mealphotos

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IntTypeProvider37 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
