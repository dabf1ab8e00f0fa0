/*
 * Supplies the KType of List<String>, keeping its String type argument.
 */
package expo.modules.mealphotos

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringListTypeProvider29 : () -> KType {
  override fun invoke(): KType = typeOf<List<String>>()
}
