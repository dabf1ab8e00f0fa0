package expo.modules.mealphotos

import android.content.pm.PackageManager.GET_PERMISSIONS
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.label.ImageLabeling
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start, not run by plain `mvn test`:
 * `mvn -q test -Dtest=Example -Dcalls='startMealTimer; photosOnDay [0, 86400000, 0]' -Dphotos=DIR`
 * calls each function with its JSON arguments as the JS side does and prints what it resolves or
 * rejects, and the onFoodScan events sent meanwhile; a constant's name prints its value.
 * -Dlocation and -Dsees say what the device's location provider and the labeling models sense.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val host = Host(System.getProperty("photos")?.let(::File))
    // the user has allowed what the manifest asks for
    shadowOf(host.app).grantPermissions(*host.app.packageManager.getPackageInfo(host.app.packageName, GET_PERMISSIONS).requestedPermissions!!)
    // -Dlocation=LAT,LNG: the device's location provider reports that fix while a call waits
    System.getProperty("location")?.split(',')?.map(String::toDouble)?.let { (lat, lng) ->
      val lm = shadowOf(host.app.getSystemService(LocationManager::class.java))
      host.senses = { lm.simulateLocation(Location(GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 10f; time = System.currentTimeMillis() }) }
    }
    // -Dsees='MODEL=LABEL:CONFIDENCE,…;…': what each labeling model sees in every image; a number is also the label's index
    System.getProperty("sees")?.split(';')?.filter { it.isNotBlank() }?.forEach { model ->
      val (key, labels) = model.split('=', limit = 2)
      val seen = labels.split(',').map { val (text, c) = it.trim().split(':'); ImageLabel(text, c.toFloat(), text.toIntOrNull() ?: -1) }
      ImageLabeling.sees[key.trim()] = { seen }
    }
    val calls = JSONTokener(System.getProperty("calls") ?: "")
    while (calls.more()) {
      val name = calls.nextTo("[;").trim()
      val args = if (calls.nextClean() == '[') { calls.back(); plain(calls.nextValue()) as List<*> } else listOf<Any?>()
      if (name.isEmpty()) continue
      host.definition.constants[name]?.let { println("$name = ${it()}"); continue }
      val r = host.call(name, *args.toTypedArray())
      synchronized(host.events) { host.events.forEach { println("${it.first} ${JSONObject.wrap(it.second)}") }; host.events.clear() }
      println(if (r.code != null) "$name rejected ${r.code}: ${r.message}" else "$name -> ${JSONObject.wrap(r.value.takeIf { it != Unit })}")
    }
  }

  // JSON values as the JS bridge hands them over: lists, numbers, strings, booleans, null.
  private fun plain(v: Any?): Any? = when (v) {
    is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
    JSONObject.NULL -> null
    else -> v
  }
}
