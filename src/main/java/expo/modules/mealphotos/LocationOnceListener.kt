package expo.modules.mealphotos

import android.location.Location
import android.location.LocationListener

internal class LocationOnceListener(
  private val done: (Map<String, Any>) -> Unit,
) : LocationListener {
  override fun onLocationChanged(p: Location) {
    // Ignores fixes without accuracy or older than 30 seconds; done runs again for every later fix
    // that passes.
    if (p.hasAccuracy() && System.currentTimeMillis() - p.time <= 30000L) {
      @Suppress("UseKtx")
      done(mapOf(
        "latitude" to p.latitude,
        "longitude" to p.longitude,
        "accuracy" to p.accuracy.toDouble(),
        "timestamp" to p.time.toDouble(),
      ))
    }
  }
}
