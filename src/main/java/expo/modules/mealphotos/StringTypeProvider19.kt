/*
 * Hands out the KType describing non-null String through a no-argument call.
 */
package expo.modules.mealphotos

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider19 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
