/*
 * Runs MealPhotosModule through Host to check its device-facing calls: the keep-screen-on window
 * flag, each outcome of a current-location request, and the results of nearbyPlaces, recordMetrics
 * and the qaEnabled constant. Each test builds its own Host, so permissions and location state
 * start fresh.
 */
package expo.modules.mealphotos

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
  @Test
  fun keepAwakeSetsThenClearsTheFlag() {
    val host = Host()
    host.call("keepAwake", true)
    assertEquals(FLAG_KEEP_SCREEN_ON, host.activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
    host.call("keepAwake", false)
    assertEquals(0, host.activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
  }

  @Test
  fun currentLocationFixBusyTimeoutDeniedUnavailable() {
    val host = Host()
    val looper = shadowOf(Looper.getMainLooper())
    val lm = shadowOf(host.app.getSystemService(LocationManager::class.java))
    // Without any location permission the call resolves with an error map instead of rejecting.
    assertEquals(mapOf("error" to "denied"), host.call("currentLocation").value)
    shadowOf(host.app).grantPermissions(ACCESS_COARSE_LOCATION)
    // start returns before a fix arrives; idling the looper lets that request get under way, so
    // the next call is answered busy.
    val fix = host.start("currentLocation")
    looper.idle()
    assertEquals(mapOf("error" to "busy"), host.call("currentLocation").value)
    val time = System.currentTimeMillis()
    lm.simulateLocation(Location(GPS_PROVIDER).apply { latitude = 37.5; longitude = 127.0; accuracy = 8f; this.time = time })
    looper.idle()
    assertEquals(mapOf("latitude" to 37.5, "longitude" to 127.0, "accuracy" to 8.0, "timestamp" to time.toDouble()), fix.get()?.value)
    // No fix is simulated this time, so only moving the main looper's clock on by 15 seconds
    // settles it, as a timeout.
    val late = host.start("currentLocation")
    looper.idleFor(Duration.ofSeconds(15))
    assertEquals(mapOf("error" to "timeout"), late.get()?.value)
    lm.setLocationEnabled(false)
    assertEquals(mapOf("error" to "unavailable"), host.call("currentLocation").value)
  }

  @Test
  fun nearbyPlacesRecordMetricsQaEnabled() {
    val host = Host()
    // The call resolves with an empty list rather than a rejection.
    assertEquals(Host.Result(listOf<String>()), host.call("nearbyPlaces", 37.5, 127.0))
    assertEquals(null, host.call("recordMetrics", "{\"scans\":1}").code)
    assertEquals(false, host.definition.constants["qaEnabled"]!!())
  }
}
