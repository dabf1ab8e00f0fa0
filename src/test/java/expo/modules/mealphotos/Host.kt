package expo.modules.mealphotos

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import expo.modules.interfaces.permissions.HeldPermissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowActivity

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
  private var answered: ShadowActivity.IntentSenderRequest? = null
  /** What the device's sensors report while a call waits (the start's -Dlocation); nothing by default. */
  var senses: () -> Unit = {}

  /** A settled call: the resolved value, or the rejection's code and message. */
  data class Result(val value: Any?, val code: String? = null, val message: String? = null)

  init {
    // ML Kit's init provider, created as Android does at process start (once: its context is static)
    if (runCatching { MlKitContext.getInstance() }.isFailure) {
      Robolectric.setupContentProvider(MlKitInitProvider::class.java, "expo.modules.mealphotos.mlkitinitprovider")
    }
    // The stand-ins a device has: the MediaStore replacement, seeded from `photos`; the Drive replacement
    // (stubs/drive), with MealDrive pointed at it, taking the token the sign-in stand-in holds now
    Robolectric.setupContentProvider(mediastore.MediaProvider::class.java, "media").seed(photos)
    MealDrive.base = drive.DriveServer { t -> com.google.android.gms.auth.api.identity.Identity
      .getAuthorizationClient(app).authorize(MealDrive.request()).result.accessToken == t }.url
    module.appContext = AppContext(app, activity, HeldPermissions(app))
    module.eventListener = { name, body -> synchronized(events) { events += name to body } }
    definition = module.definition()
    definition.onCreate()
  }

  /** Calls a function as the JS side does; the promise (settled from any thread) sets the Result. */
  fun start(name: String, vararg args: Any?): AtomicReference<Result?> {
    val result = AtomicReference<Result?>()
    definition.call(name, args.toList(), object : Promise {
      override fun resolve(value: Any?) { result.compareAndSet(null, Result(value)) }
      override fun reject(code: String, message: String?, cause: Throwable?) {
        result.compareAndSet(null, Result(null, code, message))
      }
    })
    return result
  }

  /** Calls a function and waits until its promise settles, idling the main looper meanwhile. */
  fun call(name: String, vararg args: Any?): Result {
    val result = start(name, *args)
    val end = System.nanoTime() + 60_000_000_000
    while (result.get() == null && System.nanoTime() < end) {
      // the device's clock runs meanwhile (the location timeout)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
      senses()
      allow()
      if (result.get() == null) Thread.sleep(5)
    }
    return result.get() ?: error("$name did not settle")
  }

  /**
   * Answers the system dialog the module opened with startIntentSenderForResult (MediaStore's write
   * or trash request, Drive's consent) as a user tapping Allow: the trash request's photos are
   * removed from the library as the system does, and the result is RESULT_OK, with data a copy of the
   * Intent the PendingIntent was made from (Robolectric records the request in ShadowActivity's
   * lastIntentSenderRequest; its RoboIntentSender holds the PendingIntent).
   */
  private fun allow() {
    val req = shadowOf(activity).lastIntentSenderRequest ?: return
    if (req === answered) return
    answered = req
    val intent = shadowOf((req.intentSender as RoboIntentSender).pendingIntent).savedIntent
    // the system's side of an allowed trash request: its items leave the library
    if (intent.action == "mediastore.action.create_trash_request") intent.clipData?.let { c ->
      (0 until c.itemCount).forEach { app.contentResolver.delete(c.getItemAt(it).uri, null, null) } }
    definition.onActivityResult(activity, OnActivityResultPayload(req.requestCode, Activity.RESULT_OK, Intent(intent)))
  }
}
