/*
 * Turns a failed Google Play services Task into a Promise resolved with false.
 */
package expo.modules.mealphotos

import com.google.android.gms.tasks.OnFailureListener
import expo.modules.kotlin.Promise

class ResolveFalseOnFailureListener(private val promise: Promise) : OnFailureListener {
    override fun onFailure(e: Exception) {
        // The exception is dropped, so the caller receives false instead of a rejection.
        promise.resolve(false)
    }
}
