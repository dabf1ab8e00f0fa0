/*
 * Tests the meal and fasting timers end to end under Robolectric. The tests drive them through
 * module calls made via Host, broadcasts to MealActionReceiver, widget providers, the share
 * activity and the scan service. They then check the files under filesDir, the posted
 * notifications and the widget views. Some work runs on the module's work executor, so tests drain
 * it before reading files that it may write.
 */
package expo.modules.mealphotos

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.util.concurrent.CyclicBarrier
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Timers, notifications, widgets, the action receiver, the share target and the scan service. */
@RunWith(RobolectricTestRunner::class)
class MealLiveTest {
  /**
   * Granting the notification permission when the test instance is built lets every test here see
   * posted notifications; JUnit makes a new instance, and so a new Host, for each test.
   */
  private val h = Host().also { shadowOf(it.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
  private val app = h.app
  private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))

  private fun titles() = nm.allNotifications.map { shadowOf(it).contentTitle.toString() }
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  /**
   * Sends an explicit broadcast to MealActionReceiver, then idles the main looper so onReceive has
   * run before the caller asserts.
   */
  private fun send(action: String, id: String? = null) {
    app.sendBroadcast(Intent(app, MealActionReceiver::class.java).setAction("expo.modules.mealphotos.$action").putExtra("id", id))
    idle()
  }
  // Returns once both worker threads have run all that was queued before.
  private fun drain() { val b = CyclicBarrier(3); repeat(2) { h.module.work.execute { b.await() } }; b.await() }
  /**
   * mealTimingSnapshot resolves with the meals as a JSON array string, parsed here for inspection.
   */
  private fun meals() = JSONArray(h.call("mealTimingSnapshot").value as String)
  private fun fast() = JSONObject(File(app.filesDir, "shared/fast.json").readText())
  /**
   * One active fast started now; the goal is in minutes, so 960 shows as a 16-hour goal.
   */
  private fun state(id: String, goal: Int) =
    """{"fasting":{"active":{"id":"$id","startedAt":${System.currentTimeMillis()},"goalMinutes":$goal}}}"""

  @Test fun mealTimer() {
    // Starting twice leaves one meal, since a second start adds nothing while one is active.
    h.call("startMealTimer"); h.call("startMealTimer")
    assertEquals(1, meals().length())
    val id = meals().getJSONObject(0).getString("id")
    assertEquals(listOf("식사중"), titles())
    // An end of 9e15 ms lies far in the future, and the meal still has no endedAt afterwards.
    h.call("editMealTimer", id, 1000.0, 9e15)
    assertFalse(meals().getJSONObject(0).has("endedAt"))
    h.call("finishMealTimer", id)
    assertTrue(meals().getJSONObject(0).has("endedAt"))
    assertEquals(listOf("다 먹었어요 · 1분"), titles())
    // Editing the finished meal with start 1000 and end 181000 sets endedAt to exactly 181000,
    // three minutes after the start.
    h.call("editMealTimer", id, 1000.0, 181000.0)
    assertEquals(181000.0, meals().getJSONObject(0).getDouble("endedAt"), 0.0)
    h.call("startMealTimer")
    assertEquals(2, meals().length())
    // editing the active meal ends it, and its ongoing notification goes
    h.call("editMealTimer", meals().getJSONObject(1).getString("id"), 1000.0, 181000.0)
    assertEquals(listOf<String>(), titles())
  }

  @Test fun fasting() {
    val s = state("F1", 960)
    // Writing {} first gives the next write something to back up: afterwards state.json holds the
    // new state and state.backup.json the previous {}.
    h.call("writeState", "{}")
    assertEquals(true, h.call("writeState", s).value); drain()
    assertEquals(s, File(app.filesDir, "state.json").readText())
    assertEquals("{}", File(app.filesDir, "state.backup.json").readText())
    assertEquals("F1", fast().getString("id"))
    val n = nm.allNotifications.single()
    assertEquals("한입이와 쉬는 중", shadowOf(n).contentTitle); assertEquals("목표 16시간", shadowOf(n).contentText)
    // Firing the notification's first action ends the fast, after which finishedFast reports F1
    // and no notification is left.
    n.actions[0].actionIntent.send(); idle()
    assertEquals("F1", JSONObject(h.call("finishedFast").value as String).getString("id"))
    assertTrue(nm.allNotifications.isEmpty())
    // Syncing the same state again, with F1 already finished, leaves an endedAt in fast.json.
    h.call("syncFast", s); drain()
    assertTrue(fast().has("endedAt"))
    // Acknowledging clears the finished record, so finishedFast then resolves null.
    h.call("acknowledgeFinishedFast")
    assertNull(h.call("finishedFast").value)
  }

  @Test fun actionBroadcasts() {
    // MealLive.sync is called directly, so fast F2 is active without going through the module.
    MealLive.sync(app, state("F2", 0))
    // Two starts in a row still leave one meal, which is why timing counts one after the finish.
    send("START_MEAL"); send("START_MEAL")
    send("FINISH_MEAL", MealLive.activeMeal(app)!!.getString("id"))
    assertNull(MealLive.activeMeal(app)); assertEquals(1, MealLive.timing(app).length())
    // A FINISH_FAST for an id other than the active fast's leaves nothing finished.
    send("FINISH_FAST", "other"); assertNull(MealLive.finished(app))
    send("FINISH_FAST", "F2"); assertEquals("F2", JSONObject(MealLive.finished(app)!!).getString("id"))
  }

  @Test fun widgets() {
    val am = AppWidgetManager.getInstance(app); val sam = shadowOf(am)
    val f = sam.createWidget(MealFastWidget::class.java, R.layout.meal_fast)
    val t = sam.createWidget(MealTimingWidget::class.java, R.layout.meal_timing)
    fun <V : View> v(w: Int, id: Int) = sam.getViewFor(w).findViewById<V>(id)!!
    fun text(w: Int, id: Int) = v<TextView>(w, id).text.toString()
    fun shown(w: Int, id: Int) = v<View>(w, id).visibility == View.VISIBLE
    // With no state yet, the fast widget shows its idle caption and only the small image.
    assertEquals("한 끼 기록", text(f, R.id.fast_caption))
    assertTrue(shown(f, R.id.fast_small_image)); assertFalse(shown(f, R.id.fast_image))
    assertEquals("지금 먹어요?", text(t, R.id.meal_caption)); assertFalse(shown(t, R.id.meal_timer))
    assertFalse(shown(t, R.id.meal_image))
    // Widening both widgets to a minimum width of 240 and handing the options to their providers
    // switches them to the large images.
    for (w in listOf(f, t)) {
      am.updateAppWidgetOptions(w, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 240) })
      sam.getAppWidgetProviderFor(w).onAppWidgetOptionsChanged(app, am, w, am.getAppWidgetOptions(w))
    }
    assertTrue(shown(f, R.id.fast_image)); assertFalse(shown(f, R.id.fast_small_image)); assertTrue(shown(t, R.id.meal_image))
    // Starting a fast and a meal updates both widgets without calling the providers here.
    MealLive.sync(app, state("F3", 960)); MealLive.startMeal(app)
    assertEquals("한입이와 쉬는 중", text(f, R.id.fast_caption)); assertEquals("목표 16시간", text(f, R.id.fast_goal))
    assertTrue(shown(f, R.id.fast_timer)); assertTrue(shown(f, R.id.fast_button))
    assertEquals("맛있게 먹는 중", text(t, R.id.meal_caption)); assertTrue(shown(t, R.id.meal_timer))
    MealLive.finishFast(app, "F3")
    assertEquals("단식을 마쳤어요", text(f, R.id.fast_caption)); assertFalse(shown(f, R.id.fast_button))
    // After the fast ends, the fast widget's large image comes from meal_table_friend_awake.
    val img = v<ImageView>(f, R.id.fast_image).drawable
    assertEquals(R.drawable.meal_table_friend_awake, shadowOf(img).createdFromResId)
  }

  @Suppress("UNCHECKED_CAST")
  @Test fun shareTarget() {
    val (a, b) = listOf("a.jpg", "b.jpg").map { n -> File(app.cacheDir, n).also { f ->
      f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } } }
    // Only file a gets an EXIF date, offset and location; file b has none, so exactly one shared
    // item carries takenAt.
    ExifInterface(a).apply {
      setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 12:30:00")
      setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, "+09:00")
      setLatLong(37.5, 127.25); saveAttributes()
    }
    val multi = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
      .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Uri.fromFile(a), Uri.fromFile(b)))
    Robolectric.buildActivity(MealShareActivity::class.java, multi).create()
    assertEquals("mealnote://shared", shadowOf(app).nextStartedActivity.dataString)
    // A text share adds one item holding just the URL found inside the text.
    val text = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "menu https://a.example/m?x=1 here")
    Robolectric.buildActivity(MealShareActivity::class.java, text).create()
    val items = h.call("sharedPhotos").value as List<Map<String, Any?>>
    // Two images plus one URL make three items.
    assertEquals(3, items.size)
    assertEquals("https://a.example/m?x=1", items.single { "url" in it }["url"])
    val dated = items.single { "takenAt" in it }
    // The EXIF time is read together with its +09:00 offset into epoch milliseconds, so the
    // device's time zone does not shift it.
    assertEquals(1714534200000.0, (dated["takenAt"] as Number).toDouble(), 0.0)
    assertEquals(37.5, (dated["lat"] as Number).toDouble(), 1e-6); assertEquals(127.25, (dated["lng"] as Number).toDouble(), 1e-6)
    // The kept copy has the same length as the source file.
    assertEquals(a.length(), File(Uri.parse(dated["uri"] as String).path!!).length())
    File(app.filesDir, "keep.json").writeText("{}")
    // A name containing .. is refused, so keep.json next to the shared entries survives.
    h.call("sharedDone", "../keep"); assertTrue(File(app.filesDir, "keep.json").exists())
    // Finishing one item by its id removes only that item, leaving two.
    h.call("sharedDone", dated["id"])
    assertEquals(2, (h.call("sharedPhotos").value as List<*>).size)
  }

  @Test fun scanService() {
    assertEquals(true, h.call("longTaskStart", "Scanning", "scan").value)
    // longTaskStart only asks for the service; the test builds it from the recorded intent and
    // runs its start command itself.
    val c = Robolectric.buildService(MealScanService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    val svc = shadowOf(c.get())
    assertEquals("Scanning", shadowOf(svc.lastForegroundNotification).contentTitle)
    // Progress of 3 out of 10 rewrites the text of the foreground notification.
    MealScanService.progress(app, 3, 10)
    fun posted(): Notification? = nm.getNotification(svc.lastForegroundNotificationId)
    assertEquals("10장 중 3장", shadowOf(posted()).contentText)
    // longTaskEnd sends another start command, delivered by hand on the next line; after it the
    // service has stopped itself and its notification is gone.
    h.call("longTaskEnd", true)
    c.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    assertTrue(svc.isStoppedBySelf); assertNull(posted())
    // Progress reported after the stop posts nothing.
    MealScanService.progress(app, 4, 10); assertNull(posted())
  }
}
