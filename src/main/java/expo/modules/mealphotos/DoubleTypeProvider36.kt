/*
 * Hands out the KType describing non-null Double through a no-argument call.
 */
package expo.modules.mealphotos

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object DoubleTypeProvider36 : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
