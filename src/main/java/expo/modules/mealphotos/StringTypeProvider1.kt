/*
 * Supplies the reflected KType of non-null String whenever it is invoked.
 */
package expo.modules.mealphotos

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider1 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
