/*
 * A no-argument function object whose every call returns boolean false.
 */
package expo.modules.mealphotos

class ConstantFalse : () -> Any? {
  override fun invoke(): Any = false
}
