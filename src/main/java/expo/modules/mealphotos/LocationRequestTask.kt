/*
 * Fetches a single location fix. With neither fine nor coarse permission it resolves a denied
 * error at once. Otherwise, on the main looper, it registers one listener on each enabled GPS,
 * network or fused provider, and done resolves whichever comes first: a fix, an error or a
 * 15-second timeout. module.locating stays true while waiting.
 */
package expo.modules.mealphotos

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise

class LocationRequestTask(private val module: MealPhotosModule, private val fine: String, private val coarse: String, private val promise: Promise) : () -> Any? {
  override fun invoke() = run {
    if (!module.granted(fine) && !module.granted(coarse)) {
      promise.resolve(mapOf("error" to "denied"))
    } else {
      Handler(Looper.getMainLooper()).post {
        var code = "unavailable"
        var finished = false
        val manager = module.ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        module.locating = true
        // lateinit because done removes the listener, while the listener itself is built from
        // done.
        lateinit var listener: LocationListener
        // Resolves the promise only once: on the first fix, an error or the timeout.
        fun done(result: Map<String, Any>) {
          if (finished) return
          finished = true
          module.locating = false
          try {
            manager.removeUpdates(listener)
          } catch (_: Exception) {
          }
          promise.resolve(result)
        }
        listener = LocationOnceListener(::done)
        try {
          val enabled = manager.getProviders(true).filter { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER || it == "fused" }
          if (enabled.isEmpty()) {
            done(mapOf("error" to "unavailable"))
            return@post
          }
          for (provider in enabled) {
            manager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
          }
          // The timeout is never cancelled; after an earlier result, finished turns this call into
          // a no-op.
          Handler(Looper.getMainLooper()).postDelayed({ done(mapOf("error" to "timeout")) }, 15000L)
          // Returning here skips the final done, so the listener keeps waiting.
          return@post
        } catch (_: SecurityException) {
          // Any other exception leaves code as unavailable.
          code = "denied"
        } catch (_: Exception) {
        }
        done(mapOf("error" to code))
      }
    }
  }
}
