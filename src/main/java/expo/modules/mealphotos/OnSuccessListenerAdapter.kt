/*
 * Adapts a Kotlin lambda to OnSuccessListener, passing each success result straight to the lambda.
 */
package expo.modules.mealphotos

import com.google.android.gms.tasks.OnSuccessListener

internal class OnSuccessListenerAdapter(
  private val function: (Any?) -> Unit
) : OnSuccessListener<Any?> {
  override fun onSuccess(result: Any?) {
    function.invoke(result)
  }
}
