/*
 * Robolectric tests that drive the meal-photos module through Host.call by method name, then check
 * the returned values and error codes, the files written under the app's filesDir and the media
 * store. Each test writes JPEGs into a temporary folder with photo(), which sets an EXIF date and
 * optional GPS, and host() wraps that folder with media permissions granted. The tests expect
 * library ids to be numbered from 1 in the order the photos were made. The labeler and face
 * detector see only what a test puts into the shared ImageLabeling.sees and FaceDetection.sees.
 */
package expo.modules.mealphotos

import android.Manifest.permission.ACCESS_MEDIA_LOCATION
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import androidx.exifinterface.media.ExifInterface
import android.graphics.Rect
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.label.ImageLabeling
import java.io.File
import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MealMediaTest {
  @get:Rule val tmp = TemporaryFolder()
  /**
   * 1_700_006_400_000 is exactly 19,676 days of 86,400,000 ms after the epoch.
   */
  private val day = 1_700_006_400_000L // a UTC midnight
  private val hour = 3_600_000L

  // A w×h JPEG of one colour in the photo library, taken at `at` (EXIF, UTC), with GPS where given.
  private fun photo(name: String, color: Int, at: Long, gps: DoubleArray? = null, w: Int = 80, h: Int = 60): File {
    val f = File(tmp.root, "photos/$name").apply { parentFile!!.mkdirs() }
    val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    ExifInterface(f).apply {
      // The day windows the tests ask for are UTC, so the zone-less EXIF date is written in UTC as
      // well.
      val fmt = SimpleDateFormat("yyyy:MM:dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }
      setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, fmt.format(at))
      gps?.let { setLatLong(it[0], it[1]) }
      saveAttributes()
    }
    return f
  }

  /**
   * Permissions go onto the host's app, so findFoodPhotos builds a bare Host to get the denied
   * answer.
   */
  private fun host(): Host = Host(File(tmp.root, "photos")).apply {
    shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, ACCESS_MEDIA_LOCATION)
  }

  /**
   * Takes the path of a file URI string and reads the decoded width and height, so it suits only
   * file URIs.
   */
  private fun size(uri: Any?): List<Int> = BitmapFactory.decodeFile(Uri.parse(uri as String).path).let { listOf(it.width, it.height) }

  @Test fun photosOnDay() {
    // 101 photos a minute apart, from p0 at midnight to p100 at 100 minutes, and only p100 has
    // GPS; other.jpg lands 30 hours on, outside the day.
    for (i in 0..100) photo("p$i.jpg", Color.GRAY, day + i * 60_000L, if (i == 100) doubleArrayOf(37.5, 127.0) else null)
    photo("other.jpg", Color.GRAY, day + 30 * hour)
    val h = host()
    val page = h.call("photosOnDay", day, day + 24 * hour, 0).value as Map<*, *>
    val photos = page["photos"] as List<Map<*, *>>
    // A page holds 100 of the 101, newest first (photos[0] is p100 with its GPS), and next is the
    // offset of the following page.
    assertEquals(listOf(100, 101, 100), listOf(photos.size, page["total"], page["next"]))
    assertEquals((day + 100 * 60_000L).toDouble(), photos[0]["date"])
    assertEquals(mapOf("latitude" to 37.5, "longitude" to 127.0), photos[0]["location"])
    assertEquals(listOf(80, 60), size(photos[0]["uri"]))
    // At offset 100 only p0 is left, dated at midnight, and next becomes 101, equal to total.
    val last = h.call("photosOnDay", day, day + 24 * hour, 100).value as Map<*, *>
    assertEquals(listOf(day.toDouble(), 101), listOf((last["photos"] as List<Map<*, *>>).single()["date"], last["next"]))
    // a photo still being written is left out
    h.app.contentResolver.update(MealMedia.uri(2), ContentValues().apply { put("is_pending", 1) }, null, null)
    // Marking the second photo pending drops the total from 101 to 100.
    assertEquals(100, (h.call("photosOnDay", day, day + 24 * hour, 100).value as Map<*, *>)["total"])
    // A window whose end is before its start gives the PHOTO_DATE error code.
    assertEquals("PHOTO_DATE", h.call("photosOnDay", day, day - 1, 0).code)
  }

  @Test fun previewExportCompress() {
    photo("a.jpg", Color.RED, day, w = 800, h = 600)
    val h = host()
    // The preview keeps the full 800×600.
    assertEquals(listOf(800, 600), size(h.call("previewPhoto", "1").value))
    // Exporting at 200 keeps the aspect: 800 becomes 200, so 600 becomes 150.
    assertEquals(true, h.call("exportPhoto", "content://media/external/images/media/1", "out/a.jpg", 200.0).value)
    assertEquals(listOf(200, 150), size(Uri.fromFile(File(h.app.filesDir, "out/a.jpg")).toString()))
    // an upright copy of a photo whose EXIF says it was taken turned
    val turned = photo("t.jpg", Color.RED, day, w = 40, h = 20)
    // EXIF orientation 6 means the picture must be turned 90° clockwise, so the 40×20 copy comes
    // out 20×40.
    ExifInterface(turned).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
    assertEquals(true, h.call("compressImage", Uri.fromFile(turned).toString(), "c.jpg").value)
    assertEquals(listOf(20, 40), size(Uri.fromFile(File(h.app.filesDir, "c.jpg")).toString()))
    // An unknown id gives null, and a target with .. or an absolute path gives false.
    assertEquals(listOf(null, false, false), listOf(h.call("previewPhoto", "x").value,
      h.call("exportPhoto", "1", "../a.jpg", 200.0).value, h.call("compressImage", Uri.fromFile(turned).toString(), "/c.jpg").value))
  }

  @Test fun photoLocations() {
    photo("a.jpg", Color.RED, day, doubleArrayOf(-33.75, 151.25))
    photo("b.jpg", Color.RED, day)
    // b has no GPS and x is no photo, and both are left out of the map rather than given null.
    assertEquals(mapOf("1" to mapOf("latitude" to -33.75, "longitude" to 151.25)),
      host().call("photoLocations", listOf("1", "2", "x")).value)
  }

  @Test fun rotatePhoto() {
    photo("a.jpg", Color.RED, day)
    val h = host()
    val local = File(h.app.filesDir, "meals/m_r5.jpg").apply { parentFile!!.mkdirs() }
    local.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    val r = h.call("rotatePhoto", "meals/m_r5.jpg", "1").value as Map<*, *>
    val next = r["path"] as String
    // The turned copy gets a new name of m_r and ten digits, and the old file is deleted.
    assert(next.matches(Regex("meals/m_r[0-9]{10}\\.jpg")) && !local.exists())
    assertEquals(listOf(20, 40), size(Uri.fromFile(File(h.app.filesDir, next)).toString()))
    // a second turn within the same second keeps its file
    assert(File(h.app.filesDir, (h.call("rotatePhoto", next, null).value as Map<*, *>)["path"] as String).exists())
    // the grant turns the original a quarter in its EXIF
    assertEquals(true, r["original"])
    // After the turn the library original reads 90 degrees in its EXIF.
    assertEquals(90, h.app.contentResolver.openInputStream(MealMedia.uri(1))!!.use { ExifInterface(it).rotationDegrees })
    // A path that climbs out with .. gives an empty map.
    assertEquals(mapOf<String, Any>(), h.call("rotatePhoto", "../x.jpg", null).value)
  }

  @Test fun deleteOriginalPhoto() {
    photo("a.jpg", Color.RED, day)
    val h = host()
    // Id 9 does not exist; deleting id 1 works once, and the second try finds it missing.
    assertEquals("PHOTO_MISSING", h.call("deleteOriginalPhoto", "9").code)
    assertEquals(true, h.call("deleteOriginalPhoto", "1").value)
    assertEquals("PHOTO_MISSING", h.call("deleteOriginalPhoto", "1").code)
  }

  @Test fun saveAlbum() {
    photo("a.jpg", Color.RED, day)
    photo("b.jpg", Color.BLUE, day)
    val h = host()
    File(h.app.filesDir, "meals/x.jpg").apply { parentFile!!.mkdirs(); writeBytes(File(tmp.root, "photos/b.jpg").readBytes()) }
    // ../b.jpg and none.jpg bring no file, the repeated id 1 counts once and x is no photo, which
    // leaves three copies. a and b hold ids 1 and 2, so the copies take 3 to 5 and the local file
    // gets 5.
    val first = h.call("saveAlbum", "Meals", listOf("meals/x.jpg", "../b.jpg", "none.jpg"), listOf("1", "1", "2", "x")).value as Map<*, *>
    assertEquals(listOf(3, 3, mapOf("meals/x.jpg" to "5")), listOf(first["added"], first["total"], first["saved"]))
    @Suppress("DEPRECATION")
    val album = File(Environment.getExternalStorageDirectory(), "Pictures/Meals")
    // A library copy is named by its id, and a local one by its path with the slash turned into an
    // underscore.
    assertEquals(listOf("mealnote_1.jpg", "mealnote_2.jpg", "mealnote_meals_x.jpg"), album.list()!!.sorted())
    // The album copy holds the same bytes as the source.
    assertEquals(File(tmp.root, "photos/a.jpg").readBytes().toList(), File(album, "mealnote_1.jpg").readBytes().toList())
    // Everything asked for is already in the album, so nothing is added and the total stays 3.
    val again = h.call("saveAlbum", "Meals", listOf("meals/x.jpg"), listOf("1", "2")).value as Map<*, *>
    assertEquals(listOf(0, 3), listOf(again["added"], again["total"]))
  }

  // The base labeler sees food in red photos; every look is counted.
  private val looks = AtomicInteger()
  /**
   * Each look is counted before then() runs, so then() sees the count that includes the current
   * look; pixel (0,0) decides whether Food is seen at 0.9.
   */
  private fun labelRed(then: () -> Unit = {}) = ImageLabeling.sees.put("base") { b ->
    looks.incrementAndGet().also { then() }
    if (Color.red(b.getPixel(0, 0)) > 200) listOf(ImageLabel("Food", 0.9f, 0)) else emptyList()
  }

  @Test fun findFoodPhotos() {
    // A name containing n is blue, and Screenshots has an n, so only f1, f2 and f3, at hours 0, 2
    // and 5, are red.
    listOf("f1.jpg", "n1.jpg", "f2.jpg", "Pictures/Screenshots/s.jpg", "n2.jpg", "f3.jpg").forEachIndexed { i, name ->
      photo(name, if (name.contains("n")) Color.BLUE else Color.RED, day + i * hour)
    }
    // late.jpg falls 40 days on, past the window of −10 to +20 days, and notes.txt is no JPEG, so
    // the total is 6.
    photo("late.jpg", Color.RED, day + 40 * 24 * hour)
    File(tmp.root, "photos/notes.txt").writeText("not a photo")
    val h = Host(File(tmp.root, "photos"))
    val (from, to) = day - 10 * 24 * hour to day + 20 * 24 * hour
    assertEquals(mapOf("denied" to true), h.call("findFoodPhotos", from, to).value)
    shadowOf(h.app).grantPermissions(READ_MEDIA_IMAGES, ACCESS_MEDIA_LOCATION)
    // The test later finds a single notification carrying the 2 of 6 progress.
    assertEquals(true, h.call("longTaskStart", "Scanning", "scan").value)
    // the user cancels while the second photo is looked at; a second scan meanwhile is busy
    var during = listOf<Any?>()
    // During the second look, a second findFoodPhotos answers busy, scanStatus says running and
    // cancelScan returns no error code.
    labelRed { if (looks.get() == 2) during = listOf(h.call("findFoodPhotos", from, to).value,
      (h.call("scanStatus", from, to).value as Map<*, *>)["running"], h.call("cancelScan").code) }
    val first = h.call("findFoodPhotos", from, to).value as Map<*, *>
    assertEquals(listOf(mapOf("busy" to true), true, null), during)
    // The scan was cancelled after 2 of 6 looks, and f1 is the one food photo found so far.
    assertEquals(listOf(true, 2, 6, 1), listOf(first["cancelled"], first["done"], first["total"], (first["photos"] as List<*>).size))
    assertEquals("onFoodScan" to mapOf("done" to 2, "total" to 6), h.events.last())
    val n = shadowOf(h.app.getSystemService(NotificationManager::class.java)).allNotifications.single().extras
    assertEquals(listOf(2, 6), listOf(n.getInt(Notification.EXTRA_PROGRESS), n.getInt(Notification.EXTRA_PROGRESS_MAX)))
    // The checkpoint is kept under scan-work/<from>-<to>/result.json.
    assert(File(h.app.filesDir, "scan-work/$from-$to/result.json").isFile)
    // the next scan resumes from the checkpoint: the screenshot is no meal photo
    val second = h.call("findFoodPhotos", from, to).value as Map<*, *>
    // A total of 6 looks means this scan added only 4: the two photos already looked at were not
    // looked at again.
    assertEquals(listOf(6, false, 6), listOf(looks.get(), second["cancelled"], second["done"]))
    assertEquals(listOf(0, 2, 5).map { day + it * hour }, (second["photos"] as List<Map<*, *>>).map { (it["date"] as Number).toLong() })
    assertEquals(6, ((h.call("scanStatus", from, to).value as Map<*, *>)["result"] as Map<*, *>)["done"])
    h.call("longTaskEnd", true)
    // Ending the long task leaves the scan service stopped.
    assert(!MealScanService.running)
  }

  @Test fun scanRules() {
    listOf(Color.RED, Color.BLUE, Color.RED).forEachIndexed { i, c -> photo("p$i.jpg", c, day + i * hour) }
    val h = host()
    labelRed()
    // Returns the looks counted since the last call, setting the counter back to 0, together with
    // the ids in allPhotos.
    fun scan(from: Long, to: Long) = (h.call("findFoodPhotos", from, to).value as Map<*, *>)
      .let { r -> listOf(looks.getAndSet(0), (r["allPhotos"] as List<Map<*, *>>).map { it["id"] }) }
    val (from, to) = day - 10 * 24 * hour to day + 20 * 24 * hour
    assertEquals(listOf(3, listOf("1", "2", "3")), scan(from, to))
    // a deleted photo leaves the checkpoint, an edited one is looked at again
    h.app.contentResolver.delete(MealMedia.uri(1), null, null)
    h.app.contentResolver.update(MealMedia.uri(2), ContentValues().apply { put("date_modified", 1) }, null, null)
    // Photo 1 is gone and photo 2 now has a new date_modified, so only photo 2 is looked at.
    assertEquals(listOf(1, listOf("3", "2")), scan(from, to))
    // within 27 hours only meal photos count as done: the others are looked at again
    assertEquals(listOf(2, listOf("2", "3")), scan(day, day + 24 * hour))
    // The first one-day scan looks at 2 photos and the repeat at 1, the blue photo 2, since red
    // photo 3 is kept as done.
    assertEquals(listOf(1, listOf("3", "2")), scan(day, day + 24 * hour))
  }

  @Test fun portraitsAndOtherDaysAreLeftOut() {
    listOf(Color.RED, Color.GREEN).forEachIndexed { i, c -> photo("p$i.jpg", c, day + i * hour) }
    photo("p2.jpg", Color.RED, day + 50 * 24 * hour)
    val h = host()
    // the library dates p2 within the window, its EXIF date is weeks later
    h.app.contentResolver.update(MealMedia.uri(3), ContentValues().apply { put("datetaken", day + 2 * hour) }, null, null)
    // red is sure food, green half sure; every photo has a face over a quarter of it
    ImageLabeling.sees["base"] = { b -> listOf(ImageLabel("Food", if (Color.green(b.getPixel(0, 0)) > 200) 0.6f else 0.9f, 0)) }
    FaceDetection.sees = { b -> listOf(Face(Rect(0, 0, b.width / 2, b.height / 2))) }
    try {
      val r = h.call("findFoodPhotos", day - 24 * hour, day + 48 * hour).value as Map<*, *>
      // All three are seen as food; the green, half-sure one with a face counts under
      // portraitExcluded, so only photo 1 is left.
      assertEquals(listOf(3, 1, 1, listOf("1")), listOf(r["foodHits"], r["portraitExcluded"], r["dateExcluded"],
        (r["photos"] as List<Map<*, *>>).map { it["id"] }))
    } finally {
      // FaceDetection.sees is a shared object field, so it is set back to no faces for the tests
      // that follow.
      FaceDetection.sees = { emptyList() }
    }
  }
}
