package expo.modules.mealphotos

import android.Manifest
import android.app.Activity
import android.app.RecoverableSecurityException
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.WindowManager
import com.google.android.gms.auth.api.identity.Identity
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MealPhotosModule : Module() {

  private var backgroundAccepted = false
  /**
   * Volatile, so a cancel set here is seen by work on other threads without taking the lock.
   */
  @Volatile private var cancelled = false
  internal var drivePending: Promise? = null
  internal var locating = false
  private var mediaPending: ((Boolean) -> Unit)? = null
  private var scanDone = 0
  private var scanFrom = 0.0
  private var scanTo = 0.0
  private var scanTotal = 0
  internal var scanning = false
  /**
   * Two worker threads are shared by all background tasks. Further tasks wait in the queue.
   */
  internal val work: ExecutorService = Executors.newFixedThreadPool(2)
  internal val lock = Any()
  private val MEDIA_CODE: Int
  internal val DRIVE_CODE: Int

  override fun definition() = ModuleDefinition {
    Name("MealPhotos")
    Events("onFoodScan")

    Constant("qaEnabled") { BuildConfig.MEAL_PHOTOS_QA_ENABLED }

    OnCreate { MealLive.channel(ctx) }

    OnActivityResult { _, p ->
      if (p.requestCode == MEDIA_CODE) { val cb = mediaPending; mediaPending = null; cb?.invoke(p.resultCode == Activity.RESULT_OK) }
      if (p.requestCode == DRIVE_CODE) { val pr = drivePending; drivePending = null
        if (pr != null) try { val r = Identity.getAuthorizationClient(ctx).getAuthorizationResultFromIntent(p.data)
          // Any failure while reading the authorization result resolves false instead of
          // rejecting.
          pr.resolve(MealDrive.accept(r) != null) } catch (_: Exception) { pr.resolve(false) } }
    }

    // Google Drive authorization and cloud storage.
    AsyncFunction("cloudStatus") { p: Promise -> work.execute(CloudStatusTask(p, this@MealPhotosModule)) }
    AsyncFunction("cloudConnect") { p: Promise ->
      val act = appContext.currentActivity
      // Authorization needs a foreground activity. Without one, the call resolves false.
      if (act == null) { p.resolve(false); return@AsyncFunction }
      Identity.getAuthorizationClient(act).authorize(MealDrive.request())
        .addOnSuccessListener(ConnectSuccessCallback(act, p, this@MealPhotosModule))
        .addOnFailureListener(ConnectFailureCallback(p))
    }
    AsyncFunction("cloudList") { date: String, p: Promise -> bg(p, "CLOUD", CloudListTask(this@MealPhotosModule, date)) }
    AsyncFunction("cloudRead") { date: String, p: Promise -> bg(p, "CLOUD", CloudReadTask(this@MealPhotosModule, date)) }
    AsyncFunction("cloudWrite") { date: String, json: String, p: Promise -> bg(p, "CLOUD", CloudWriteTask(this@MealPhotosModule, date, json)) }
    AsyncFunction("cloudRemove") { code: String, p: Promise -> bg(p, "CLOUD", CloudRemoveTask(this@MealPhotosModule, code)) }
    AsyncFunction("cloudPut") { json: String, p: Promise -> bg(p, "CLOUD", CloudPutTask(this@MealPhotosModule, json)) }
    AsyncFunction("cloudGet") { code: String, p: Promise -> bg(p, "CLOUD", CloudGetTask(code, this@MealPhotosModule)) }
    Function("recordMetrics") { _: String -> onRecordMetrics() }

    Function("scanStatus") { from: Double, to: Double ->
      val m = synchronized(lock) {
        mutableMapOf<String, Any?>(
          "running" to scanning, "sameMonth" to (scanFrom == from && scanTo == to),
          "done" to scanDone, "total" to scanTotal, "background" to backgroundAccepted)
      }
      // The checkpoint result is attached only when no scan is running. A missing or unparsable
      // file just leaves "result" out.
      if (m["running"] != true) try { m["result"] = parseJson(JSONObject(checkpoint(from, to).readText())) } catch (_: Exception) {}
      m
    }
    Function("cancelScan") { cancelled = true }
    // Per-meal timer (start / live-update / finish) — see MealLive.
    Function("editMealTimer") { id: String, carbsG: Double, calories: Double -> MealLive.editMeal(ctx, id, carbsG, calories) }
    Function("mealTimingSnapshot") { MealLive.timing(ctx).toString() }
    Function("startMealTimer") { MealLive.startMeal(ctx) }
    Function("finishMealTimer") { id: String -> MealLive.finishMeal(ctx, id) }
    Function("finishedFast") { MealLive.finished(ctx) }
    Function("acknowledgeFinishedFast") { MealLive.acknowledge(ctx) }
    Function("syncFast") { json: String -> work.execute(SyncFastTask(this@MealPhotosModule, json)) }
    // Replaces state.json through a temp file, keeping the previous one as a
    // backup. Returns false on failure.
    Function("writeState") { json: String ->
      try {
        val state = File(ctx.filesDir, "state.json")
        // The backup is taken before the temp file is written, so it always holds the state that
        // is about to be replaced.
        if (state.exists()) state.copyTo(File(ctx.filesDir, "state.backup.json"), overwrite = true)
        val tmp = File(ctx.filesDir, "state.json.tmp")
        tmp.writeText(json)
        // renameTo reports failure by returning false, so check turns that into an exception and
        // the function returns false. The backup has already been refreshed by then.
        check(tmp.renameTo(state))
        // Background work is queued only after the local file has been replaced.
        work.execute(WriteStateTask(this@MealPhotosModule, json))
        true
      } catch (_: Exception) { false }
    }
    // Photos handed in through the shared-inbox drop box. Entries without a
    // "url" need their image file next to the JSON, or they are skipped.
    Function("sharedPhotos") {
      val inbox = File(ctx.filesDir, "shared-inbox")
      (inbox.listFiles() ?: emptyArray<File>()).filter { it.name.endsWith(".json") }.mapNotNull { f ->
        try {
          val m = (parseJson(JSONObject(f.readText())) as Map<*, *>).entries
            .associate { it.key.toString() to it.value }.toMutableMap()
          // dropLast(5) strips ".json", so "abc.json" gets id "abc". sharedDone uses the same id.
          m["id"] = f.name.dropLast(5)
          if (m["url"] !is String) {
            val name = m["file"] as? String ?: return@mapNotNull null
            val img = File(inbox, name)
            // The "file" name comes from the JSON, so the image must resolve inside the inbox and
            // exist before its uri is exposed.
            if (!inInbox(inbox, img) || !img.exists()) return@mapNotNull null
            m["uri"] = Uri.fromFile(img).toString()
          }
          m
        } catch (_: Exception) { null }
      }
    }
    Function("sharedDone") { id: String ->
      val inbox = File(ctx.filesDir, "shared-inbox")
      // An id containing ".." could point outside the inbox. Such files are left alone rather than
      // deleted.
      File(inbox, "$id.json").takeIf { inInbox(inbox, it) }?.delete()
      File(inbox, "$id.img").takeIf { inInbox(inbox, it) }?.delete()
    }
    AsyncFunction("rotatePhoto") { uri: String, target: String?, p: Promise ->
      work.execute(RotatePhotoTask(uri, this@MealPhotosModule, target, p)) }
    AsyncFunction("deleteOriginalPhoto") { uri: String, p: Promise ->
      val media = MealMedia.idOf(uri)?.let { MealMedia.uri(it) }
      // The original only counts as present if the media store still returns exactly one row.
      val found = media != null && try {
        // A null cursor or a query error counts as not found.
        ctx.contentResolver.query(media, arrayOf("_id"), null, null, null)?.use { it.count == 1 } ?: false
      } catch (_: Exception) { false }
      if (media != null && found) {
        // On API 30 and later, deletion goes through a user-confirmed trash request. The promise
        // is settled by the callback, so this returns without resolving.
        if (Build.VERSION.SDK_INT >= 30) {
          val trash = MediaStore.createTrashRequest(ctx.contentResolver, listOf(media), true)
          askMedia(trash, TrashResultCallback(p))
          return@AsyncFunction
        }
        try {
          p.resolve(ctx.contentResolver.delete(media, null, null) > 0)
        } catch (e: Exception) {
          // From API 29, a RecoverableSecurityException lets the user grant access. The delete is
          // then retried from the callback.
          val recoverable = if (Build.VERSION.SDK_INT >= 29 && e is RecoverableSecurityException) e else null
          if (recoverable != null) {
            askMedia(recoverable.userAction.actionIntent, DeleteRetryCallback(p, this@MealPhotosModule, media))
            return@AsyncFunction
          }
          p.reject("PHOTO_DELETE",
            e.message ?: "\uc6d0\ubcf8 \uc0ad\uc81c\ub97c \uc644\ub8cc\ud558\uc9c0 \ubabb\ud588\uc5b4\uc694.", e)
        }
        return@AsyncFunction
      }
      p.reject("PHOTO_MISSING",
        "\uc0ac\uc9c4 \uc571\uc5d0\uc11c \uc6d0\ubcf8\uc744 \ucc3e\uc9c0 \ubabb\ud588\uc5b4\uc694.", null)
    }
    AsyncFunction("recognizeNutritionText") { uri: String, p: Promise -> work.execute(RecognizeNutritionTask(this@MealPhotosModule, uri, p)) }
    AsyncFunction("recognizeReceiptBoxes") { photo: String, p: Promise -> work.execute(RecognizeReceiptTask(this@MealPhotosModule, photo, p)) }
    AsyncFunction("recognizeFood") { uri: String, p: Promise -> work.execute(RecognizeFoodTask(this@MealPhotosModule, uri, p)) }
    AsyncFunction("compressImage") { uri: String, toFile: String, p: Promise -> work.execute(CompressImageTask(p, toFile, this@MealPhotosModule, uri)) }
    AsyncFunction("currentLocation") { p: Promise ->
      if (locating) { p.resolve(mapOf("error" to "busy")); return@AsyncFunction }
      val go = LocationGo(this@MealPhotosModule, "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", p)
      // Either location permission is enough. Without a permissions module, the request proceeds
      // anyway.
      if (granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)) go()
      else appContext.permissions?.askForPermissions(
        PermissionsResponseListener(LocationPermissionCallback(go)),
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) ?: go()
    }
    AsyncFunction("nearbyPlaces") { lat: Double, lng: Double -> NearbyPlacesTask(lat, lng) }
    // Long-task keep-alive: start / end a foreground service. The start result
    // is returned and kept for scanStatus.
    Function("longTaskStart") { label: String, mode: String ->
      val accepted = MealScanService.start(ctx, label)
      // Written under the lock because scanStatus reads it there.
      synchronized(lock) { backgroundAccepted = accepted }
      accepted
    }
    Function("longTaskEnd") { _: Boolean -> MealScanService.stop(ctx) }
    Function("keepAwake") { on: Boolean ->
      appContext.currentActivity?.let { act ->
        act.runOnUiThread {
          if (on) act.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          else act.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
      }
    }
    AsyncFunction("saveAlbum") { manifest: String, processed: List<String>,
                                 library: List<String>, p: Promise ->
      withPhotos(SaveAlbumCallback(this@MealPhotosModule, processed, p, manifest, library))
    }
    // Only one scan runs at a time; a second call resolves { busy: true }.
    AsyncFunction("findFoodPhotos") { from: Double, to: Double, p: Promise ->
      synchronized(lock) {
        if (scanning) { p.resolve(mapOf("busy" to true)); return@AsyncFunction }
        scanning = true
        cancelled = false
        scanFrom = from
        scanTo = to
        scanDone = 0
        scanTotal = 0
      }
      withPhotos(FindFoodPhotosCallback(this@MealPhotosModule, p, from, to))
    }
    // Rejects non-finite, reversed or over-long ranges and negative limits.
    AsyncFunction("photosOnDay") { from: Double, to: Double, limit: Int, p: Promise ->
      if (from.isFinite() && to.isFinite() && to > from && to - from <= 9.72e7 && limit >= 0) {
        withPhotos(PhotosOnDayCallback(p, this@MealPhotosModule, from, to, limit))
        return@AsyncFunction
      }
      p.reject("PHOTO_DATE", "\uc0ac\uc9c4 \ub0a0\uc9dc\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694.", null)
    }
    AsyncFunction("previewPhoto") { uri: String, p: Promise -> bg(p, "PHOTO", PreviewPhotoTask(uri, this@MealPhotosModule)) }
    AsyncFunction("photoLocations") { uris: List<String>, p: Promise -> bg(p, "PHOTO", PhotoLocationsTask(uris, this@MealPhotosModule)) }
    AsyncFunction("exportPhoto") { uri: String, target: String, scale: Double, p: Promise ->
      bg(p, "PHOTO", ExportPhotoTask(uri, target, this@MealPhotosModule, scale)) }
  }

  /**
   * True only for a file strictly inside the inbox. Both paths are canonical, so ".." segments and
   * symlinks are resolved first. The added separator rejects the inbox itself and a sibling such
   * as "shared-inbox2".
   */
  private fun inInbox(inbox: File, f: File): Boolean {
    val base = inbox.canonicalFile.path
    return f.canonicalFile.path.startsWith(base + File.separator)
  }
}
