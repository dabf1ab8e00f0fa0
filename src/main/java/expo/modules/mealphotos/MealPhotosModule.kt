package expo.modules.mealphotos

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class MealPhotosModule : Module() {
  private var backgroundAccepted = false
  private var drivePending: Promise? = null
  private var mediaPending: ((Boolean) -> Unit)? = null
  private var scanDone = 0
  private var scanFrom = 0.0
  private var scanTo = 0.0
  private var scanTotal = 0
  private val lock = Any()
  private val MEDIA_CODE = 7431
  private val DRIVE_CODE = 7432

  private val work = Executors.newFixedThreadPool(2)

  private val ctx: Context
    get() = requireNotNull(appContext.reactContext)

  private val scanWork = Executors.newSingleThreadExecutor()

  private var scanning = false
  private var locating = false

  @Volatile private var cancelled = false

  // чекпоинт скана для диапазона from..to: scan-work/<from>-<to>/result.json
  private fun checkpoint(from: Double, to: Double): File =
    MealMedia.file(ctx, "scan-work/${from.toLong()}-${to.toLong()}/" + "result.json")

  private fun granted(p: String): Boolean =
    ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

  private fun bg(promise: Promise, code: String, body: () -> Any?) {
    work.execute {
      try {
        promise.resolve(body())
      } catch (e: Exception) {
        // The message falls back to the error code when the exception has none.
        promise.reject(code, e.message ?: code, e)
      }
    }
  }

  // доступ: READ_MEDIA_IMAGES (33+) | READ_EXTERNAL_STORAGE (legacy), плюс
  // READ_MEDIA_VISUAL_USER_SELECTED (34+) — фото, выбранные пользователем, и
  // ACCESS_MEDIA_LOCATION (29+) — координаты из EXIF.
  //
  // cb получает ДВА признака: есть ли доступ к фото вообще и ограничен ли он
  // только выбранными пользователем фото (без широкого IMAGES).
  private fun withPhotos(cb: (Boolean, Boolean) -> Unit) {
    val r33 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    val img = if (r33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    val vis = if (Build.VERSION.SDK_INT >= 34) "android.permission.READ_MEDIA_VISUAL_USER_SELECTED" else null
    val loc = if (Build.VERSION.SDK_INT >= 29) "android.permission.ACCESS_MEDIA_LOCATION" else null
    fun res() {
      val full = granted(img)
      val limited = vis != null && granted(vis)
      // The second flag is true only when access comes solely from user-selected photos.
      cb(full || limited, !full && limited)
    }
    // Skips the prompt only when image access and, on 29+, media location are both held; otherwise
    // it requests all applicable permissions together.
    if (granted(img) && (loc == null || granted(loc))) return res()
    // Without a permissions manager, the current state is reported instead of prompting.
    val m = appContext.permissions ?: return res()
    m.askForPermissions(
      PermissionsResponseListener { _ -> res() },
      *listOfNotNull(img, vis, loc).toTypedArray()
    )
  }

  // Запуск IntentSender медиа-запроса с ожиданием исхода: колбэк ждёт в
  // mediaPending; без Activity или при ошибке запуска сразу получает false.
  private fun askMedia(pi: PendingIntent, cb: (Boolean) -> Unit) {
    val act = appContext.currentActivity
    if (act == null) return cb(false)
    act.runOnUiThread {
      try {
        // Stored before launching, so the result can find it. Cleared on a launch failure, so cb
        // runs only once, with false.
        mediaPending = cb
        act.startIntentSenderForResult(pi.intentSender, MEDIA_CODE, null, 0, 0, 0)
      } catch (_: Exception) {
        mediaPending = null
        cb(false)
      }
    }
  }

  // JSONObject/JSONArray → обычные Map/List/примитивы/null.
  private fun parseJson(v: Any?): Any? = when (v) {
    is JSONObject -> v.keys().asSequence().associateWith { parseJson(v.get(it)) }
    is JSONArray -> (0 until v.length()).map { parseJson(v.get(it)) }
    // Turns the JSON null sentinel into a real null.
    JSONObject.NULL -> null
    else -> v
  }

  // Обратное: обычные коллекции/примитивы → JSONObject/JSONArray.
  @Suppress("UNCHECKED_CAST")
  private fun toJson(v: Any?): Any? = when (v) {
    is Map<*, *> -> JSONObject().apply {
      // Null values become JSONObject.NULL, so their keys are kept. Keys are stringified.
      for ((k, item) in v) put(k.toString(), toJson(item) ?: JSONObject.NULL)
    }
    is Collection<*> -> JSONArray().apply {
      for (item in v) put(toJson(item) ?: JSONObject.NULL)
    }
    is Set<*> -> JSONArray(v.toList())
    else -> v
  }

}
