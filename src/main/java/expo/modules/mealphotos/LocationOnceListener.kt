/*
 * Hands a location fix to the done callback as a map of doubles, but only when the fix reports
 * accuracy.
 */
package expo.modules.mealphotos

import android.location.Location
import android.location.LocationListener

internal class LocationOnceListener(
  private val done: (Map<String, Any>) -> Unit,
) : LocationListener {
  override fun onLocationChanged(location: Location) {
    // Fixes stamped more than 30 seconds ago by wall clock are ignored, e.g. one from 31000 ms
    // ago.
    if (location.hasAccuracy() && System.currentTimeMillis() - location.time <= 30000L) {
      @Suppress("UseKtx")
      done(mapOf(
        "latitude" to location.latitude,
        "longitude" to location.longitude,
        "accuracy" to location.accuracy.toDouble(),
        "timestamp" to location.time.toDouble(),
      ))
    }
  }
}
