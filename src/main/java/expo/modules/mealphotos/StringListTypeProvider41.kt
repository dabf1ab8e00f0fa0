/*
 * Hands out the List<String> KType, type argument included, through a no-argument call.
 */
package expo.modules.mealphotos

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringListTypeProvider41 : () -> KType {
  override fun invoke(): KType = typeOf<List<String>>()
}
