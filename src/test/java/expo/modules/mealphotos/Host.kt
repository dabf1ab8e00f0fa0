package expo.modules.mealphotos

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.google.mlkit.common.internal.MlKitInitProvider
import expo.modules.interfaces.permissions.HeldPermissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The JS bridge's part, under Robolectric: creates MealPhotosModule with an app context, runs its
 * OnCreate, sets up the stand-ins as a device has them, and calls functions by name.
 * Shared by the example (the README's start) and the tests.
 */
class Host(photos: File? = null) {
  val app: Application = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val module = MealPhotosModule()
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  val definition: ModuleDefinitionBuilder

  /** A settled call: the resolved value, or the rejection's code and message. */
  data class Result(val value: Any?, val code: String? = null, val message: String? = null)

  init {
    // ML Kit's init provider, created as Android does at process start
    Robolectric.setupContentProvider(MlKitInitProvider::class.java, "expo.modules.mealphotos.mlkitinitprovider")
    module.appContext = AppContext(app, activity, HeldPermissions(app))
    module.eventListener = { name, body -> synchronized(events) { events += name to body } }
    // Drive replacement (stubs/drive), MealDrive pointed at it; it takes the token the sign-in stand-in holds now
    MealDrive.base = drive.DriveServer { t -> com.google.android.gms.auth.api.identity.Identity
      .getAuthorizationClient(app).authorize(MealDrive.request()).result.accessToken == t }.url
    definition = module.definition()
    definition.onCreate()
  }

  /** Calls a function as the JS side does and waits until its promise settles. */
  fun call(name: String, vararg args: Any?): Result {
    var result: Result? = null
    definition.call(name, args.toList(), object : Promise {
      override fun resolve(value: Any?) { result = Result(value) }
      override fun reject(code: String, message: String?, cause: Throwable?) { result = Result(null, code, message) }
    })
    val end = System.currentTimeMillis() + 60_000
    while (result == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      if (result == null) Thread.sleep(5)
    }
    return result ?: error("$name did not settle")
  }
}
