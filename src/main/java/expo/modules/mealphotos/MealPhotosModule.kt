/*
 * Bridges meal-photo features to JavaScript through an Expo module: a food-photo scan over the
 * media store, album saving, trashing originals, a shared-photo inbox, Drive calls, meal timers,
 * OCR and location. Most slow calls go to a two-thread pool and settle their Promise from there. A
 * scan starts in findFoodPhotos, which claims the scan state under lock. It then gets photo
 * permission, and scan() walks the assets in the time window. scan() emits onFoodScan progress and
 * writes a JSON checkpoint that scanStatus and later scans read back. Consent screens for deleting
 * media and for Drive return through OnActivityResult, which hands each result to the callback or
 * promise parked in mediaPending or drivePending.
 */
package expo.modules.mealphotos

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.identity.Identity
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds scan progress, pending consent callbacks and executors that the module definition shares
 * with the task and callback objects receiving this instance.
 */
class MealPhotosModule : Module() {
  /**
   * Result of the last longTaskStart, written under lock and reported by scanStatus as background.
   */
  private var backgroundAccepted = false
  /**
   * Promise of a Drive authorization waiting for a DRIVE_CODE activity result; OnActivityResult
   * takes it and sets the field back to null, so it is settled at most once there.
   */
  internal var drivePending: Promise? = null
  /**
   * Holds one callback at a time, so a second askMedia before the first result arrives replaces
   * the first callback, which is then never called.
   */
  private var mediaPending: ((Boolean) -> Unit)? = null
  /**
   * scanDone, scanFrom, scanTo and scanTotal describe the current or last scan; findFoodPhotos
   * resets them and scan updates the counts, both under lock.
   */
  private var scanDone = 0
  private var scanFrom = 0.0
  private var scanTo = 0.0
  private var scanTotal = 0
  /**
   * Monitor shared by the scan fields, scanning and backgroundAccepted, which are written and read
   * from different calls.
   */
  internal val lock = Any()
  /**
   * Request codes that let OnActivityResult tell a media consent result from a Drive authorization
   * result.
   */
  private val MEDIA_CODE = 7431
  internal val DRIVE_CODE = 7432

  /**
   * Two threads serve bg and the execute calls, so at most two such tasks run at once and the rest
   * queue.
   */
  internal val work: ExecutorService = Executors.newFixedThreadPool(2)

  /**
   * requireNotNull throws if the React context is gone, so callers fail instead of working on
   * null.
   */
  internal val ctx: Context
    get() = requireNotNull(appContext.reactContext)

  /**
   * Runs submitted tasks one at a time in submission order.
   */
  internal val scanWork = Executors.newSingleThreadExecutor()

  /**
   * scanning makes findFoodPhotos refuse a second scan; locating makes currentLocation resolve
   * with a busy error.
   */
  internal var scanning = false
  internal var locating = false

  /**
   * Set by cancelScan and read by the scan loop before each asset; volatile so the loop sees a
   * write made on another thread.
   */
  @Volatile private var cancelled = false

  // чекпоинт скана для диапазона from..to: scan-work/<from>-<to>/result.json
  private fun checkpoint(from: Double, to: Double): File =
    MealMedia.file(ctx, "scan-work/${from.toLong()}-${to.toLong()}/" + "result.json")

  /**
   * Only checks the current grant and never asks the user.
   */
  internal fun granted(p: String): Boolean =
    ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

  /**
   * Runs body on the work pool and resolves with its return value, or rejects with the given code
   * and the exception message, using the code itself when the message is null.
   */
  internal fun bg(promise: Promise, code: String, body: () -> Any?) {
    work.execute {
      try {
        promise.resolve(body())
      } catch (e: Exception) {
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
    // Re-reads the grants when called, so it reports the state after any dialog. Example: on API
    // 34 with only user-selected access, full is false and limited true, giving cb(true, true).
    fun res() {
      val full = granted(img)
      val limited = vis != null && granted(vis)
      cb(full || limited, !full && limited)
    }
    // No dialog when image access is held and, from API 29, media location too; the result is
    // reported at once.
    if (granted(img) && (loc == null || granted(loc))) return res()
    // Without a permissions manager the current grants are reported unchanged.
    val m = appContext.permissions ?: return res()
    // The listener ignores the per-permission response and re-reads the grants through res; null
    // entries for older API levels are dropped from the request.
    m.askForPermissions(
      PermissionsResponseListener { _ -> res() },
      *listOfNotNull(img, vis, loc).toTypedArray()
    )
  }

  // Запуск IntentSender медиа-запроса с ожиданием исхода: колбэк ждёт в
  // mediaPending; без Activity или при ошибке запуска сразу получает false.
  internal fun askMedia(pi: PendingIntent, cb: (Boolean) -> Unit) {
    val act = appContext.currentActivity
    if (act == null) return cb(false)
    // Stores the callback and launches on the UI thread. A launch failure clears the stored
    // callback, so OnActivityResult cannot call it later, and reports false at once.
    act.runOnUiThread {
      try {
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
    // JSON null becomes Kotlin null, so callers see plain values.
    JSONObject.NULL -> null
    else -> v
  }

  // Обратное: обычные коллекции/примитивы → JSONObject/JSONArray.
  @Suppress("UNCHECKED_CAST")
  private fun toJson(v: Any?): Any? = when (v) {
    is Map<*, *> -> JSONObject().apply {
      // Keys are stringified, and null values are stored as JSONObject.NULL because put with null
      // would remove the key instead of keeping it.
      for ((k, item) in v) put(k.toString(), toJson(item) ?: JSONObject.NULL)
    }
    is Collection<*> -> JSONArray().apply {
      for (item in v) put(toJson(item) ?: JSONObject.NULL)
    }
    is Set<*> -> JSONArray(v.toList())
    else -> v
  }

  /**
   * Binds JS-callable names to the methods and task objects in this class; AsyncFunction entries
   * settle their Promise later, while Function entries return synchronously.
   */
  override fun definition() = ModuleDefinition {
    Name("MealPhotos")
    Events("onFoodScan")

    Constant("qaEnabled", ConstantFalse())

    // Runs MealLive.channel once when the module is created.
    OnCreate { MealLive.channel(ctx) }

    // Each pending slot is read and cleared before use, so a late or repeated result for the same
    // code finds null and does nothing.
    OnActivityResult { _, p ->
      if (p.requestCode == MEDIA_CODE) { val cb = mediaPending; mediaPending = null; cb?.invoke(p.resultCode == Activity.RESULT_OK) }
      if (p.requestCode == DRIVE_CODE) { val pr = drivePending; drivePending = null
        // Resolves true only when MealDrive.accept returns non-null for the authorization result;
        // any exception while reading the intent resolves false instead of rejecting.
        if (pr != null) try { val r = Identity.getAuthorizationClient(ctx).getAuthorizationResultFromIntent(p.data)
          pr.resolve(MealDrive.accept(r) != null) } catch (_: Exception) { pr.resolve(false) } }
    }

    // Google Drive authorization and cloud storage.
    AsyncFunction("cloudStatus") { p: Promise -> work.execute(DriveAvailableRunnable(p, this@MealPhotosModule)) }
    // Without a foreground activity the authorization cannot show UI, so it resolves false at
    // once; otherwise success goes to DriveResolutionCallback and failure to
    // ResolveFalseOnFailureListener.
    AsyncFunction("cloudConnect") { p: Promise ->
      val act = appContext.currentActivity
      if (act == null) { p.resolve(false); return@AsyncFunction }
      Identity.getAuthorizationClient(act).authorize(MealDrive.request())
        .addOnSuccessListener(DriveResolutionCallback(act, p, this@MealPhotosModule))
        .addOnFailureListener(ResolveFalseOnFailureListener(p))
    }
    // The cloud file calls run through bg, so any exception becomes a CLOUD rejection carrying the
    // exception message.
    AsyncFunction("cloudList") { dir: String, p: Promise -> bg(p, "CLOUD", ListDriveFilesCall(this@MealPhotosModule, dir)) }
    AsyncFunction("cloudRead") { name: String, p: Promise -> bg(p, "CLOUD", ReadDriveFileCall(this@MealPhotosModule, name)) }
    AsyncFunction("cloudWrite") { name: String, json: String, p: Promise -> bg(p, "CLOUD", WriteDriveFileCall(this@MealPhotosModule, name, json)) }
    AsyncFunction("cloudRemove") { name: String, p: Promise -> bg(p, "CLOUD", RemoveDriveFileCall(this@MealPhotosModule, name)) }
    AsyncFunction("cloudPut") { name: String, p: Promise -> bg(p, "CLOUD", DrivePutTask(this@MealPhotosModule, name)) }
    AsyncFunction("cloudGet") { name: String, p: Promise -> bg(p, "CLOUD", DriveGetTask(name, this@MealPhotosModule)) }
    Function("recordMetrics") { metrics: String -> RecordMetricsFunction()(arrayOf<Any?>(metrics)) }

    // The snapshot is taken under lock, so running, counts and range come from one moment.
    // sameMonth is true only if from and to exactly equal the range of the current or last scan.
    Function("scanStatus") { from: Double, to: Double ->
      val m = synchronized(lock) {
        mutableMapOf<String, Any?>(
          "running" to scanning, "sameMonth" to (scanFrom == from && scanTo == to),
          "done" to scanDone, "total" to scanTotal, "background" to backgroundAccepted)
      }
      // The stored checkpoint is attached only while no scan runs; a missing or unreadable file
      // leaves result out.
      if (m["running"] != true) try { m["result"] = parseJson(JSONObject(checkpoint(from, to).readText())) } catch (_: Exception) {}
      m
    }
    // Only raises the flag; the scan stops before its next asset and still persists and returns
    // what it has.
    Function("cancelScan") { cancelled = true }
    // Per-meal timer (start / live-update / finish) — see MealLive.
    Function("editMealTimer") { id: String, start: Double, end: Double -> MealLive.editMeal(ctx, id, start, end) }
    Function("mealTimingSnapshot") { MealLive.timing(ctx).toString() }
    Function("startMealTimer") { MealLive.startMeal(ctx) }
    Function("finishMealTimer") { id: String -> MealLive.finishMeal(ctx, id) }
    Function("finishedFast") { MealLive.finished(ctx) }
    Function("acknowledgeFinishedFast") { MealLive.acknowledge(ctx) }
    // Queued on the work pool; returns at once without waiting for the sync.
    Function("syncFast") { json: String -> work.execute(MealLiveSyncFastTask(this@MealPhotosModule, json)) }
    // Replaces state.json through a temp file, keeping the previous one as a
    // backup. Returns false on failure.
    Function("writeState") { json: String ->
      try {
        val state = File(ctx.filesDir, "state.json")
        // The backup is copied before the new text is written, so it holds the state from the
        // previous call.
        if (state.exists()) state.copyTo(File(ctx.filesDir, "state.backup.json"), overwrite = true)
        val tmp = File(ctx.filesDir, "state.json.tmp")
        tmp.writeText(json)
        // check throws when the rename fails, which turns into a false result; the sync task is
        // queued only after a successful rename.
        check(tmp.renameTo(state))
        work.execute(MealLiveSyncStateTask(this@MealPhotosModule, json))
        true
      } catch (_: Exception) { false }
    }
    // Photos handed in through the shared-inbox drop box. Entries without a
    // "url" need their image file next to the JSON, or they are skipped.
    Function("sharedPhotos") {
      val inbox = File(ctx.filesDir, "shared-inbox")
      (inbox.listFiles() ?: emptyArray<File>()).filter { it.name.endsWith(".json") }.mapNotNull { f ->
        try {
          // A file whose JSON is not an object fails the cast and is skipped like any other parse
          // error.
          val m = (parseJson(JSONObject(f.readText())) as Map<*, *>).entries
            .associate { it.key.toString() to it.value }.toMutableMap()
          // The id is the file name minus ".json", e.g. meal1.json gives meal1, which is the name
          // sharedDone removes.
          m["id"] = f.name.dropLast(5)
          if (m["url"] !is String) {
            val name = m["file"] as? String ?: return@mapNotNull null
            val img = File(inbox, name)
            // The named image is resolved against the inbox and dropped if its canonical path
            // leaves it, e.g. a name of ../state.json.
            if (!inInbox(inbox, img) || !img.exists()) return@mapNotNull null
            m["uri"] = Uri.fromFile(img).toString()
          }
          m
        } catch (_: Exception) { null }
      }
    }
    Function("sharedDone") { id: String ->
      val inbox = File(ctx.filesDir, "shared-inbox")
      // Both deletions are limited to files inside the inbox; an id such as ../x resolves outside
      // and deletes nothing.
      File(inbox, "$id.json").takeIf { inInbox(inbox, it) }?.delete()
      File(inbox, "$id.img").takeIf { inInbox(inbox, it) }?.delete()
    }
    AsyncFunction("rotatePhoto") { path: String, assetId: String?, p: Promise ->
      work.execute(RotatePhotoTask(path, this@MealPhotosModule, assetId, p)) }
    // Resolves the asset through its media-store id; a uri without one goes straight to
    // PHOTO_MISSING.
    AsyncFunction("deleteOriginalPhoto") { uri: String, p: Promise ->
      val media = MealMedia.idOf(uri)?.let { MealMedia.uri(it) }
      // The original only counts as present if the media store still returns exactly one row.
      val found = media != null && try {
        ctx.contentResolver.query(media, arrayOf("_id"), null, null, null)?.use { it.count == 1 } ?: false
      } catch (_: Exception) { false }
      if (media != null && found) {
        // From API 30 the item is trashed through a system consent screen, and the promise is
        // handed to the callback for that outcome.
        if (Build.VERSION.SDK_INT >= 30) {
          val trash = MediaStore.createTrashRequest(ctx.contentResolver, listOf(media), true)
          askMedia(trash, ResolvePromiseCallback(p))
          return@AsyncFunction
        }
        try {
          // Direct delete on older versions; resolves true only if at least one row was removed.
          p.resolve(ctx.contentResolver.delete(media, null, null) > 0)
        } catch (e: Exception) {
          // On API 29 the delete can be refused with a recoverable exception; its user action is
          // launched, and the callback gets the media uri to finish the delete.
          val recoverable = if (Build.VERSION.SDK_INT >= 29 && e is RecoverableSecurityException) e else null
          if (recoverable != null) {
            askMedia(recoverable.userAction.actionIntent, DeleteAssetCallback(p, this@MealPhotosModule, media))
            return@AsyncFunction
          }
          // Other failures reject with the exception message, or with a fixed fallback text when
          // it is null.
          p.reject("PHOTO_DELETE",
            e.message ?: "\uc6d0\ubcf8 \uc0ad\uc81c\ub97c \uc644\ub8cc\ud558\uc9c0 \ubabb\ud588\uc5b4\uc694.", e)
        }
        return@AsyncFunction
      }
      p.reject("PHOTO_MISSING",
        "\uc0ac\uc9c4 \uc571\uc5d0\uc11c \uc6d0\ubcf8\uc744 \ucc3e\uc9c0 \ubabb\ud588\uc5b4\uc694.", null)
    }
    AsyncFunction("recognizeNutritionText") { uri: String, p: Promise -> work.execute(OcrLinesTask(this@MealPhotosModule, uri, p)) }
    AsyncFunction("recognizeReceiptBoxes") { photo: String, p: Promise -> work.execute(OcrRotationTask(this@MealPhotosModule, photo, p)) }
    AsyncFunction("recognizeFood") { name: String, p: Promise -> work.execute(FoodRecognizeTask(this@MealPhotosModule, name, p)) }
    AsyncFunction("compressImage") { uri: String, toFile: String, p: Promise -> work.execute(SaveJpegTask(p, toFile, this@MealPhotosModule, uri)) }
    AsyncFunction("currentLocation") { p: Promise ->
      if (locating) { p.resolve(mapOf("error" to "busy")); return@AsyncFunction }
      val go = LocationRequestTask(this@MealPhotosModule, "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", p)
      // Either fine or coarse access is enough; without a permissions manager the task runs
      // anyway.
      if (granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)) go()
      else appContext.permissions?.askForPermissions(
        PermissionGoListener(go),
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) ?: go()
    }
    AsyncFunction("nearbyPlaces") { lat: Double, lng: Double -> NearbyPlacesFunction()(arrayOf<Any?>(lat, lng)) }
    // Long-task keep-alive: start / end a foreground service. The start result
    // is returned and kept for scanStatus.
    Function("longTaskStart") { label: String, mode: String ->
      val accepted = MealScanService.start(ctx, label)
      // Stored under lock so scanStatus reads it together with the scan counts.
      synchronized(lock) { backgroundAccepted = accepted }
      accepted
    }
    Function("longTaskEnd") { _: Boolean -> MealScanService.stop(ctx) }
    Function("keepAwake") { on: Boolean ->
      appContext.currentActivity?.let { act ->
        act.runOnUiThread {
          // Window flags are changed on the UI thread; with no current activity nothing happens.
          if (on) act.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          else act.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
      }
    }
    AsyncFunction("saveAlbum") { name: String, processed: List<String>,
                                 library: List<String>, p: Promise ->
      withPhotos(SaveAlbumCallback(this@MealPhotosModule, library, p, name, processed))
    }
    // Only one scan runs at a time; a second call resolves { busy: true }.
    AsyncFunction("findFoodPhotos") { from: Double, to: Double, p: Promise ->
      synchronized(lock) {
        // Check and set happen in one synchronized block, so two concurrent calls cannot both
        // start a scan.
        if (scanning) { p.resolve(mapOf("busy" to true)); return@AsyncFunction }
        scanning = true
        // Clears a cancel left over from an earlier scan and zeroes progress, so scanStatus shows
        // 0 until the scan reports.
        cancelled = false
        scanFrom = from
        scanTo = to
        scanDone = 0
        scanTotal = 0
      }
      // The permission result and the scan itself are left to the callback, which receives the
      // range and the promise.
      withPhotos(ScanPermissionCallback(this@MealPhotosModule, p, from, to))
    }
    // Rejects non-finite, reversed or over-long ranges and negative offsets.
    AsyncFunction("photosOnDay") { from: Double, to: Double, offset: Int, p: Promise ->
      if (from.isFinite() && to.isFinite() && to > from && to - from <= 9.72e7 && offset >= 0) {
        withPhotos(DayPhotosPermissionCallback(p, this@MealPhotosModule, from, to, offset))
        return@AsyncFunction
      }
      p.reject("PHOTO_DATE", "\uc0ac\uc9c4 \ub0a0\uc9dc\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694.", null)
    }
    AsyncFunction("previewPhoto") { uri: String, p: Promise -> bg(p, "PHOTO", LargePreviewTask(uri, this@MealPhotosModule)) }
    AsyncFunction("photoLocations") { uris: List<String>, p: Promise -> bg(p, "PHOTO", LocationsTask(uris, this@MealPhotosModule)) }
    AsyncFunction("exportPhoto") { uri: String, target: String, maxPx: Double, p: Promise ->
      bg(p, "PHOTO", SafeExportTask(uri, target, this@MealPhotosModule, maxPx)) }
  }

  private fun inInbox(inbox: File, f: File): Boolean {
    // Compares canonical paths, so .. and symlinks are resolved; the separator suffix makes a
    // sibling such as shared-inbox2 fail, and the inbox itself does not count as inside.
    val base = inbox.canonicalFile.path
    return f.canonicalFile.path.startsWith(base + File.separator)
  }

  // Copies meal photos into a device album and reports how many were added and saved.
  fun saveAlbum(name: String, ids: List<String>, files: List<String>): Map<String, Any> {
    val resolver = ctx.contentResolver
    val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    // Relative path with a trailing slash, e.g. Pictures/Meals/ for name Meals; existingNames
    // matches it by equality, so it must match what insertEntry writes.
    val relPath = "${Environment.DIRECTORY_PICTURES}/$name/"

    // Display names already in the album folder (legacy: file names in the album directory).
    fun existingNames(): Set<String> {
      // From API 29 names come from the media store by relative path; before that the public album
      // directory is listed directly.
      return if (Build.VERSION.SDK_INT >= 29) {
        val cursor = resolver.query(
          collection,
          arrayOf(MediaStore.Images.Media.DISPLAY_NAME),
          "${MediaStore.Images.Media.RELATIVE_PATH} = ?",
          arrayOf(relPath),
          null,
        )
        // Reads display names until the cursor is exhausted; a null cursor gives an empty set.
        cursor?.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }
          ?: emptySet()
      } else {
        @Suppress("DEPRECATION")
        val dir = File(
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
          name,
        )
        dir.list()?.toSet() ?: emptySet()
      }
    }

    // Read once before inserting, so entries added during this call are not in it.
    val existing = existingNames()
    val saved = mutableMapOf<String, String>()
    var added = 0

    // Inserts one JPEG into the album; on failure the half-written entry is removed.
    // Returns the new entry's last path segment, or null.
    fun insertEntry(display: String, write: (OutputStream) -> Unit): String? {
      // From API 29 the row is inserted with IS_PENDING 1, which keeps it hidden until the write
      // ends; older versions create the directory and set DATA to the absolute file path.
      val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, display)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        if (Build.VERSION.SDK_INT >= 29) {
          put(MediaStore.Images.Media.RELATIVE_PATH, relPath)
          put(MediaStore.Images.Media.IS_PENDING, 1)
        } else {
          @Suppress("DEPRECATION")
          val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            name,
          )
          dir.mkdirs()
          put(MediaStore.Images.Media.DATA, File(dir, display).path)
        }
      }
      // A null insert skips the item without counting it.
      val uri = resolver.insert(collection, values) ?: return null
      try {
        val out = resolver.openOutputStream(uri) ?: throw IllegalStateException()
        out.use { write(it) }
      } catch (e: Exception) {
        // Removes the row inserted above, so a failed copy leaves no empty entry.
        resolver.delete(uri, null, null)
        return null
      }
      // Clearing IS_PENDING publishes the finished item.
      if (Build.VERSION.SDK_INT >= 29) {
        resolver.update(
          uri,
          ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
          null,
          null,
        )
      }
      // added counts successful inserts from both loops; only the file loop records the returned
      // segment in saved.
      added++
      return uri.lastPathSegment
    }

    // Duplicate ids collapse first; ids with no media-store id or whose stream cannot be opened
    // are skipped. The fixed name mealnote_<id>.jpg lets a repeat save spot the item.
    for (raw in ids.toSet()) {
      val mediaId = MealMedia.idOf(raw) ?: continue
      val display = "mealnote_$mediaId.jpg"
      if (display in existing) continue // already in this album
      val input = MealMedia.open(ctx, MealMedia.uri(mediaId)) ?: continue
      input.use { stream ->
        insertEntry(display) { out -> stream.copyTo(out) }
      }
    }
    for (file in files) {
      val fileRef = File(ctx.filesDir, file)
      // Files that fail the MealMedia check or are not regular files under filesDir are skipped.
      // Characters other than letters, digits, underscore, dot and dash become underscores, e.g.
      // meals/a b.jpg gives mealnote_meals_a_b.jpg.
      if (!MealMedia.safe(file) || !fileRef.isFile) continue
      val display = "mealnote_" + file.replace(Regex("[^a-zA-Z0-9_.-]"), "_")
      if (display in existing) continue // already in this album
      val entryId = insertEntry(display) { out ->
        fileRef.inputStream().use { inp -> inp.copyTo(out) }
      } ?: continue
      saved[file] = entryId
    }
    // total re-reads the album after the inserts, so it counts both earlier and newly added items.
    return mapOf(
      "added" to added,
      "total" to existingNames().size,
      "saved" to saved,
    )
  }

  /**
   * Walks every media-store asset in the window, reusing checkpoint entries for unchanged assets,
   * and returns food photos, all photos and counters.
   */
  internal fun scan(fromMs: Double, toMs: Double, limited: Boolean): Map<String, Any?> {
    val assets = MealMedia.query(ctx, fromMs.toLong(), toMs.toLong())
    val total = assets.size
    // Maps asset id to modification stamp; a checkpoint entry is reused only if its assetStamp
    // equals it, so an edited or removed photo drops out and is scanned again.
    val stamps = assets.associate { it.id.toString() to it.modified.toDouble() }

    // A missing or corrupt checkpoint reads as null, which gives empty lists and an empty
    // processed set.
    val cp = try { JSONObject(checkpoint(fromMs, toMs).readText()) } catch (e: Exception) { null }
    fun list(key: String): MutableList<MutableMap<String, Any?>> =
      ((parseJson(cp?.optJSONArray(key)) as? List<MutableMap<String, Any?>>) ?: emptyList())
        .filter { photo ->
          val id = photo["id"] as? String ?: return@filter false
          id in stamps && (photo["assetStamp"] as? Number)?.toDouble() == stamps[id]
        }
        .toMutableList()

    val photos = list("photos")
    val allPhotos = list("allPhotos")
    val allIDs = allPhotos.map { it["id"] as String }.toSet()
    // processedIDs not found in allPhotos are dropped, so those assets are scanned again.
    val processed = ((parseJson(cp?.optJSONArray("processedIDs")) as? List<*>)
      ?.map { it.toString() }?.toMutableSet()) ?: mutableSetOf()
    processed.retainAll(allIDs) // stale Eintraege erneut scannen
    // Fenster bis 27 Stunden: nur Essens-Fotos gelten als bereits gescannt
    if (toMs - fromMs <= 9.72e7) {
      // Assets rejected earlier, including screenshots, portraits and out-of-window shots, are
      // therefore decoded and scored again on each call.
      val photoIDs = photos.mapNotNull { it["id"] as? String }.toSet()
      processed.retainAll(photoIDs)
    }

    var auswertungsFehler = 0
    var letzterFehler = ""
    var foodHits = 0
    var portraitExcluded = 0
    var dateExcluded = 0

    // Previews go to a folder keyed only by the window start, under random names, so each pass
    // writes new files.
    val workDir = File(ctx.filesDir, "scan-work/${fromMs.toLong()}/previews")
    workDir.mkdirs()

    for (asset in assets) {
      // Checked before each asset; after a cancel the partial result is still persisted and
      // returned.
      if (cancelled) break
      val id = asset.id.toString()
      if (id in processed) continue
      val uri = MealMedia.uri(asset.id)

      // Stage 1: decode bei max 360px
      val bitmap: Bitmap? = try {
        MealMedia.decode(ctx, uri, 360)
      } catch (error: Throwable) {
        Log.w("mealphotos", "decode $id", error)
        null
      }
      try {
        val exif = MealMedia.exif(ctx, uri)
        val entry = mutableMapOf<String, Any?>(
          "id" to id, "assetId" to id, "date" to asset.taken.toDouble(),
          "screenshot" to asset.screenshot, "cloudOnly" to false,
          "assetStamp" to stamps[id],
        )
        MealMedia.location(exif)?.let { entry["location"] = it }
        // Dateibasiertes Preview
        if (bitmap != null) {
          val out = File(workDir, "${UUID.randomUUID()}.jpg")
          if (MealMedia.jpeg(bitmap, out, 88)) entry["uri"] = Uri.fromFile(out).toString()
        }
        // Replaces any earlier entry for this id, keeping one per asset, and appends it last,
        // which the food branch relies on when it overwrites the last element.
        allPhotos.removeAll { it["id"] == id }
        allPhotos.add(entry)
        if (bitmap == null) continue

        // A scoring failure counts as an error and scores 0, so the asset is treated as non-food.
        val foodScore = try {
          MealFood.foodScore(bitmap)
        } catch (error: Exception) {
          auswertungsFehler++
          letzterFehler = error.message ?: ""
          0f
        }
        // Below 0.5 is not food. Screenshots count as hits but are excluded. From 0.5 to under
        // 0.8, a large face excludes the photo as a portrait: e.g. 0.7 with a face is excluded,
        // while 0.85 with a face is kept.
        if (foodScore < 0.5f) continue
        foodHits++
        if (asset.screenshot) continue
        if (foodScore < 0.8f && MealFood.bigFace(bitmap)) {
          portraitExcluded++
          continue
        }
        // Uses the EXIF shot date when present, else the media-store date. The window is
        // half-open, so a shot exactly at toMs is excluded.
        val shotDate = MealMedia.shotDate(exif)?.toDouble() ?: asset.taken.toDouble()
        // Datums-Filter: Exif/Datum muss IM Fenster liegen
        if (shotDate < fromMs || shotDate >= toMs) {
          dateExcluded++
          continue
        }
        // Essens-Foto (foodScore >= 0.5)
        val photo = entry.toMutableMap()
        try {
          photo["foodRecognition"] = MealFood.recognize(ctx, bitmap, true)
        } catch (error: Exception) {
          // ohne Erkennungsergebnis weiter
        }
        photo["date"] = shotDate
        photo["label"] = "food"
        photo["score"] = foodScore.toDouble()
        // Overwrites the entry appended above with the food version, so allPhotos and photos hold
        // the same map.
        allPhotos[allPhotos.size - 1] = photo
        photos.add(photo)
      } finally {
        // Runs on every exit, continue included, and only decoded assets are marked processed. The
        // checkpoint is written whenever the count is a multiple of 30, 0 included, and these
        // intermediate snapshots record cancelled as true.
        if (bitmap != null) processed.add(id)
        if (processed.size % 30 == 0) {
          persist(photos, allPhotos, limited, total, processed, fromMs, toMs, cancelled = true)
        }
        // Progress goes out three ways: counters under lock for scanStatus, an onFoodScan event
        // and MealScanService.progress.
        synchronized(lock) { scanDone = processed.size; scanTotal = total }
        sendEvent("onFoodScan", mapOf("done" to processed.size, "total" to total))
        MealScanService.progress(ctx, processed.size, total)
      }
    }

    sendEvent("onFoodScan", mapOf("done" to processed.size, "total" to total))
    // Read once, so the persisted checkpoint and the returned map agree even if cancelScan arrives
    // now.
    val wasCancelled = this.cancelled
    persist(photos, allPhotos, limited, total, processed, fromMs, toMs, wasCancelled)
    // done counts processed assets, so undecodable ones stay in unread; e.g. 100 assets with 3
    // undecodable give done 97 and unread 3.
    return mapOf(
      "photos" to photos,
      "allPhotos" to allPhotos,
      "limited" to limited,
      "total" to total,
      "done" to processed.size,
      "unread" to max(0, total - processed.size),
      "cancelled" to wasCancelled,
      "recognitionErrors" to auswertungsFehler,
      "recognitionError" to letzterFehler,
      "debugLabels" to emptyList<String>(),
      "foodHits" to foodHits,
      "portraitExcluded" to portraitExcluded,
      "dateExcluded" to dateExcluded,
    )
  }

  /**
   * Writes the scan state to a temp file and renames it onto the checkpoint path; exceptions are
   * swallowed, so the scan result is returned even when the checkpoint cannot be written.
   */
  private fun persist(photos: List<MutableMap<String, Any?>>, allPhotos: List<MutableMap<String, Any?>>,
            limited: Boolean, total: Int, processed: Set<String>,
            from: Double, to: Double, cancelled: Boolean) {
    val map: Map<String, Any?> = mapOf(
      "photos" to photos, "allPhotos" to allPhotos, "limited" to limited,
      "total" to total, "done" to processed.size, "cancelled" to cancelled,
      "processedIDs" to processed.toList(),
    )
    try {
      val cp = checkpoint(from, to)
      val tmp = File("${cp.path}.tmp")
      // toJson turns the maps and lists into JSONObject and JSONArray, so toString yields the JSON
      // text that scan and scanStatus parse back.
      tmp.writeText(toJson(map).toString())
      tmp.renameTo(cp)
    } catch (e: Exception) {}
  }
}
