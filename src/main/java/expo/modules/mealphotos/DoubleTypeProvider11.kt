/*
 * Returns the KType for non-null Double on each call of invoke.
 */
package expo.modules.mealphotos

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object DoubleTypeProvider11 : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
