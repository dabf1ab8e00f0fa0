/*
 * Supplies the KType of String marked nullable, unlike the plain String providers.
 */
package expo.modules.mealphotos

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NullableStringTypeProvider15 : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
