/*
 * Reads the first argument, casts it to String (throwing otherwise), and returns Unit.
 */
package expo.modules.mealphotos

class RecordMetricsFunction : (Array<Any?>) -> Any {
  override fun invoke(args: Array<Any?>): Unit {
    val (metrics) = args
    metrics as String
    return Unit
  }
}
