// Stand-in for Expo's module definition DSL. A function is called by name with the JS arguments:
// they are converted to the declared types as the JS bridge converts them, a body whose last
// parameter is a Promise settles that promise, and any other body resolves what it returns or
// rejects with what it throws.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  val constants = mutableMapOf<String, () -> Any?>()
  val functions = mutableMapOf<String, Pair<List<KType>, (Array<Any?>) -> Any?>>()
  var onCreate: () -> Unit = {}
  var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }

  // The JS side's name for the module and its events: nothing here reads them.
  fun Name(name: String) {}
  fun Events(vararg names: String) {}
  fun Constant(name: String, body: () -> Any?) { constants[name] = body }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult = body }

  fun add(name: String, types: List<KType>, body: (Array<Any?>) -> Any?) { functions[name] = types to body }

  inline fun <reified R> Function(name: String, crossinline body: () -> R) = add(name, listOf()) { body() }

  // Declared as member extensions, so a lambda without parameters resolves to the member above.
  inline fun <reified P0, reified R> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>())) { body(it[0] as P0) }
  inline fun <reified P0, reified P1, reified R> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
  inline fun <reified P0, reified P1, reified P2, reified R> ModuleDefinitionBuilder.Function(
    name: String, crossinline body: (P0, P1, P2) -> R,
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified P0, reified R> AsyncFunction(name: String, crossinline body: (P0) -> R) = Function(name, body)
  inline fun <reified P0, reified P1, reified R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    Function(name, body)
  inline fun <reified P0, reified P1, reified P2, reified R> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    Function(name, body)
  inline fun <reified P0, reified P1, reified P2, reified P3, reified R> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  // Calls a function by name with the JS arguments (numbers, strings, booleans, lists, null).
  fun call(name: String, args: List<Any?>, promise: Promise) {
    val (types, body) = functions[name] ?: return promise.reject("ERR_FUNCTION", "no function $name", null)
    val takesPromise = types.lastOrNull()?.classifier == Promise::class
    try {
      val values = types.mapIndexed { i, t -> if (takesPromise && i == types.lastIndex) promise else convert(args.getOrNull(i), t) }
      val result = body(values.toTypedArray())
      if (!takesPromise) promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("ERR_FUNCTION", e.message ?: e.toString(), e)
    }
  }

  private fun convert(value: Any?, type: KType): Any? = when {
    value == null -> if (type.isMarkedNullable) null else throw IllegalArgumentException("null for $type")
    type.classifier == Double::class -> (value as Number).toDouble()
    type.classifier == Int::class -> (value as Number).toInt()
    type.classifier == List::class -> (value as List<*>).map { convert(it, type.arguments[0].type!!) }
    else -> value
  }
}
