/*
 * Keeps one fasting record and a list of meal timing rows as JSON files under the app's files
 * directory, and shows them as ongoing notifications and in two widgets. Each entry point that
 * changes state reads, edits and rewrites its file while holding one shared lock. It then calls
 * refresh after releasing the lock, and refresh rebuilds or cancels the notifications and updates
 * both widgets from the stored files. A fast ended by finishFast is also copied to a separate
 * file, which stays until acknowledge deletes it.
 */
package expo.modules.mealphotos

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live meal and fasting timers: shared state files, ongoing notifications and widget refresh.
 * Files: shared/fast.json, shared/meal-timing.json, shared/finished.json.
 */
object MealLive {
    private const val CHANNEL = "mealnote-live"
    private const val FAST_ID = 7101
    private const val MEAL_ID = 7102
    /**
     * Serializes the read-modify-write steps on the state files within this process; refresh and
     * notification posting run after it is released.
     */
    private val lock = Any()

    data class Fast(val id: String, val startedAt: Double, val goalMinutes: Double, val endedAt: Double?) {
        // endedAt is left out when null, and fastOf reads that back as null, so a running fast
        // round-trips unchanged.
        fun json(): JSONObject = JSONObject().put("id", id).put("startedAt", startedAt).put("goalMinutes", goalMinutes).also { o -> endedAt?.let { o.put("endedAt", it) } }
    }

    /**
     * Creates the shared directory on every call, so callers can write without checking that it
     * exists.
     */
    private fun file(ctx: Context, name: String) = File(File(ctx.filesDir, "shared").apply { mkdirs() }, "$name.json")
    private fun now() = System.currentTimeMillis().toDouble()
    /**
     * A record lacking id or startedAt counts as no fast; goalMinutes defaults to 0, and an absent
     * or JSON-null endedAt becomes null.
     */
    private fun fastOf(o: JSONObject?): Fast? = if (o == null || !o.has("id") || !o.has("startedAt")) null else
        Fast(o.optString("id"), o.optDouble("startedAt"), o.optDouble("goalMinutes", 0.0), if (o.has("endedAt") && !o.isNull("endedAt")) o.optDouble("endedAt") else null)

    /**
     * A missing or malformed file yields null, which callers treat as no fast.
     */
    fun readFast(ctx: Context): Fast? = try { fastOf(JSONObject(file(ctx, "fast").readText())) } catch (e: Exception) { null }
    private fun saveFast(ctx: Context, f: Fast?) { if (f != null) atomic(file(ctx, "fast"), f.json().toString()) else file(ctx, "fast").delete() }
    /**
     * Holds the JSON of the last fast ended by finishFast until acknowledge deletes it.
     */
    fun finished(ctx: Context): String? = file(ctx, "finished").takeIf { it.exists() }?.readText()
    fun acknowledge(ctx: Context) { file(ctx, "finished").delete() }

    /** Imports the active fast from an app-side JSON snapshot. */
    fun sync(ctx: Context, text: String?) {
        // Null or malformed text returns before locking, which leaves the stored fast and the
        // notifications untouched.
        val root = try { JSONObject(text) } catch (e: Exception) { return }
        synchronized(lock) {
            val incoming = fastOf(root.optJSONObject("fasting")?.optJSONObject("active"))
            val existing = readFast(ctx)
            // if this id was already finished here, never revive it
            val merged = if (existing != null && existing.id == incoming?.id && existing.endedAt != null) existing else incoming
            saveFast(ctx, merged)
        }
        refresh(ctx)
    }

    /** Marks the active fast as ended and records it as finished. */
    fun finishFast(ctx: Context, id: String) {
        synchronized(lock) {
            val current = readFast(ctx) ?: return
            // A wrong id or an already ended fast makes this a no-op, so a repeated finish tap
            // neither moves endedAt nor rewrites the finished file.
            if (current.id != id || current.endedAt != null) return
            val ended = current.copy(endedAt = now())
            saveFast(ctx, ended)
            atomic(file(ctx, "finished"), ended.json().toString())
        }
        refresh(ctx)
    }

    // ---- meal timing (at most one active meal) ----
    fun timing(ctx: Context): JSONArray = try { JSONArray(file(ctx, "meal-timing").readText()) } catch (e: Exception) { JSONArray() }
    private fun rows(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
    private fun ended(o: JSONObject) = o.has("endedAt") && !o.isNull("endedAt")
    private fun writeTiming(ctx: Context, a: JSONArray) = atomic(file(ctx, "meal-timing"), a.toString())
    /**
     * Scans from the newest row backwards and returns the first row without endedAt.
     */
    fun activeMeal(ctx: Context): JSONObject? = rows(timing(ctx)).asReversed().firstOrNull { !ended(it) }

    fun startMeal(ctx: Context) {
        synchronized(lock) {
            val a = timing(ctx)
            // An empty list passes this check, so a meal can start when there are no rows.
            if (!rows(a).all { ended(it) }) return // single-active invariant
            a.put(JSONObject().put("id", UUID.randomUUID().toString().uppercase()).put("startedAt", now()))
            writeTiming(ctx, a)
        }
        refresh(ctx)
    }

    fun finishMeal(ctx: Context, id: String) {
        var done: JSONObject? = null
        synchronized(lock) {
            val a = timing(ctx)
            // rows returns the objects stored inside a, so putting endedAt on m changes the array
            // that writeTiming then saves.
            val m = rows(a).firstOrNull { it.optString("id") == id && !ended(it) } ?: return
            done = m
            m.put("endedAt", now())
            writeTiming(ctx, a)
        }
        refresh(ctx)
        // mealDone runs after refresh and posts under the same MEAL_ID, so its summary replaces
        // the ongoing meal notification.
        done?.let { mealDone(ctx, it) }
    }

    fun editMeal(ctx: Context, id: String, start: Double, end: Double) {
        var wasActive = false
        synchronized(lock) {
            // ignore edits with invalid or future bounds
            if (start <= 0 || end < start || end > now()) return
            val a = timing(ctx)
            // Unlike finishMeal, this also matches ended rows, and setting an end on the active
            // row closes it without the summary notification.
            val m = rows(a).firstOrNull { it.optString("id") == id } ?: return
            wasActive = !ended(m)
            m.put("startedAt", start).put("endedAt", end)
            writeTiming(ctx, a)
        }
        refresh(ctx)
        // Refresh never cancels MEAL_ID, so the ended meal's ongoing notification is removed here.
        if (wasActive) mgr(ctx).cancel(MEAL_ID)
    }

    // ---- helpers ----
    private fun atomic(target: File, text: String) {
        // The full text goes to a sibling .tmp file first and is then renamed onto the target, so
        // the target is replaced in one step rather than rewritten in place.
        val tmp = File("${target.path}.tmp")
        tmp.writeText(text)
        tmp.renameTo(target)
    }
    private fun mgr(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    fun channel(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mgr(ctx).createNotificationChannel(NotificationChannel(CHANNEL, "식사·단식 시간", NotificationManager.IMPORTANCE_LOW).also { it.setShowBadge(false) })
    }
    /**
     * The view intent is limited to this app's package; distinct request codes keep each link's
     * PendingIntent separate.
     */
    fun open(ctx: Context, url: String, code: Int): PendingIntent =
        PendingIntent.getActivity(ctx, code, Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(ctx.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    fun action(ctx: Context, what: String, id: String?, code: Int): PendingIntent =
        PendingIntent.getBroadcast(ctx, code, Intent(ctx, MealActionReceiver::class.java).setAction(what).putExtra("id", id), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    /**
     * Counts whole hours, truncated: a goal of 90 minutes shows 1, and a goal of 960 shows 16.
     */
    private fun goal(f: Fast) = "목표 ${(f.goalMinutes / 60).toInt()}시간"

    // ---- rendering (fresh builders every post) ----
    fun refresh(ctx: Context) {
        channel(ctx)
        val fast = readFast(ctx)
        try {
            if (fast != null && fast.endedAt == null) {
                // The chronometer counts up from the fast's wall-clock start, and the goal line
                // appears only when goalMinutes is above zero.
                mgr(ctx).notify(FAST_ID, NotificationCompat.Builder(ctx, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_menu_recent_history).setContentTitle("한입이와 쉬는 중")
                    .setContentText(if (fast.goalMinutes > 0) goal(fast) else null)
                    .setOngoing(true).setOnlyAlertOnce(true).setSilent(true).setWhen(fast.startedAt.toLong()).setShowWhen(true).setUsesChronometer(true)
                    .setContentIntent(open(ctx, "mealnote://fasting", 11))
                    .addAction(0, "마치기", action(ctx, "expo.modules.mealphotos.FINISH_FAST", fast.id, 12)).build())
            } else mgr(ctx).cancel(FAST_ID)

            val meal = activeMeal(ctx)
            // With no active meal, MEAL_ID is left alone, so a summary posted by mealDone is not
            // cleared here.
            if (meal != null) {
                mgr(ctx).notify(MEAL_ID, NotificationCompat.Builder(ctx, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_menu_recent_history).setContentTitle("식사중")
                    .setOngoing(true).setOnlyAlertOnce(true).setSilent(true).setWhen(meal.optDouble("startedAt").toLong()).setShowWhen(true).setUsesChronometer(true)
                    .setContentIntent(open(ctx, "mealnote://capture", 13))
                    .addAction(0, "사진", open(ctx, "mealnote://capture", 14))
                    .addAction(0, "식사 끝", action(ctx, "expo.modules.mealphotos.FINISH_MEAL", meal.optString("id"), 15)).build())
            }
        } catch (e: SecurityException) {
            // notification permission not granted — widgets still update
        }
        MealTimingWidget.update(ctx)
        MealFastWidget.update(ctx)
    }

    private fun mealDone(ctx: Context, row: JSONObject) {
        // Whole minutes, at least 1: a meal of 30 000 ms shows 1, and one of 150 000 ms shows 2.
        val min = maxOf(1, ((row.optDouble("endedAt") - row.optDouble("startedAt")) / 60_000).toInt())
        try {
            // The summary is dismissed when tapped and removed after ten minutes; a missing
            // notification permission is silently ignored.
            mgr(ctx).notify(MEAL_ID, NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_camera).setContentTitle("다 먹었어요 · ${min}분")
                .setSilent(true).setAutoCancel(true).setTimeoutAfter(10 * 60_000L)
                .setContentIntent(open(ctx, "mealnote://capture", 13))
                .addAction(0, "사진 남기기", open(ctx, "mealnote://capture", 14)).build())
        } catch (e: SecurityException) {}
    }

    // chronometer base on the elapsedRealtime clock for a wall-clock start time
    fun base(startedAt: Double): Long = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - startedAt.toLong())
    /**
     * Minimum width is in dp; a missing option reads as 0, so the widget then counts as not wide.
     */
    fun wide(m: AppWidgetManager, id: Int): Boolean = m.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) >= 220
}
