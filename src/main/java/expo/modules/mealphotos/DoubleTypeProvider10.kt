/*
 * Supplies the reflected KType of non-null Double whenever it is invoked.
 */
package expo.modules.mealphotos

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object DoubleTypeProvider10 : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
