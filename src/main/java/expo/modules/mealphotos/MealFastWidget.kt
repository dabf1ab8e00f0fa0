/*
 * Draws the home-screen fasting card, and redraws it whenever the system asks for an update or a
 * card is resized, always through the single companion update(). That function builds the
 * RemoteViews from scratch for each placed card. It reads the current fast through MealLive and
 * sorts it into one of three states: no record, running, or finished. The state picks the caption,
 * the picture, which controls are shown and where taps lead.
 */
package expo.modules.mealphotos

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

// 홈 화면 단식 카드.
class MealFastWidget : AppWidgetProvider() {
  override fun onUpdate(
    ctx: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray,
  ) {
    // The passed ids are ignored and every instance of this provider is redrawn, so update() needs
    // only a Context.
    update(ctx)
  }

  // 작게 ↔ 크게로 바뀌면 그림을 보이고/숨기기 위해 다시 그린다.
  override fun onAppWidgetOptionsChanged(
    ctx: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    newOptions: Bundle,
  ) {
    update(ctx)
  }

  companion object {
    fun update(ctx: Context) {
      val mgr = AppWidgetManager.getInstance(ctx)
      val ids = mgr.getAppWidgetIds(ComponentName(ctx, MealFastWidget::class.java))
      // Width is judged per card, so two cards of different sizes show different layouts for the
      // same fast record.
      for (id in ids) mgr.updateAppWidget(id, views(ctx, MealLive.wide(mgr, id)))
    }

    private fun views(
      ctx: Context,
      wide: Boolean,
    ): RemoteViews {
      val views = RemoteViews(ctx.packageName, R.layout.meal_fast)
      val fast = MealLive.readFast(ctx)
      // A fast counts as running only while it has no end time; a null record is treated as the
      // idle state.
      val fasting = fast != null && fast.endedAt == null

      // 큰 화면에만 그림을 둔다. 단식을 마친 기록이 있으면 깨어 있는 그림을 쓴다.
      views.setViewVisibility(R.id.fast_image, if (wide) View.VISIBLE else View.GONE)
      // Running or no record uses meal_table_friend; only a finished fast uses the awake variant.
      views.setImageViewResource(
        R.id.fast_image,
        if (fasting || fast == null) R.drawable.meal_table_friend else R.drawable.meal_table_friend_awake,
      )

      fun line(t: String) = views.setTextViewText(R.id.fast_caption, t)
      // The first branch already implies fast is non-null, so the else branch is the running
      // state.
      when {
        fast?.endedAt != null -> line("단식을 마쳤어요")
        fast == null -> line("한 끼 기록")
        else -> line("한입이와 쉬는 중")
      }

      // 진행 중일 때만 보이는 요소들은 먼저 모두 숨긴다.
      for (id in listOf(R.id.fast_timer, R.id.fast_goal, R.id.fast_button, R.id.fast_link, R.id.fast_small_image)) {
        // Hiding everything first lets each branch below switch on only what it needs, whatever
        // visibility the layout declares.
        views.setViewVisibility(id, View.GONE)
      }

      if (fasting) {
        views.setViewVisibility(R.id.fast_timer, View.VISIBLE)
        // fasting already implies fast is non-null, so !! cannot throw here; the chronometer is
        // started and keeps counting on its own between widget updates.
        views.setChronometer(R.id.fast_timer, MealLive.base(fast!!.startedAt), null, true)

        if (fast.goalMinutes > 0) {
          views.setViewVisibility(R.id.fast_goal, View.VISIBLE)
          // Example: goalMinutes 960 puts the goal at startedAt + 57,600,000 ms, and "목표 16시간"
          // shows until then; the text is only re-evaluated when the card is redrawn.
          val reached = System.currentTimeMillis() >= fast.startedAt + fast.goalMinutes * 60_000
          views.setTextViewText(
            R.id.fast_goal,
            if (reached) "정한 목표를 채웠어요" else "목표 ${(fast.goalMinutes / 60).toInt()}시간",
          )
        }

        views.setViewVisibility(R.id.fast_button, View.VISIBLE)
        views.setTextViewText(R.id.fast_button, "단식 마치기")
        views.setOnClickPendingIntent(
          R.id.fast_button,
          MealLive.action(ctx, "expo.modules.mealphotos.FINISH_FAST", fast.id, 31),
        )
      } else {
        // The small card has no main picture, so in the idle and finished states a small image
        // takes its place.
        if (!wide) views.setViewVisibility(R.id.fast_small_image, View.VISIBLE)
        views.setViewVisibility(R.id.fast_link, View.VISIBLE)
        views.setTextViewText(
          R.id.fast_link,
          if (fast?.endedAt != null) "기록 보기" else "단식 시작하기",
        )
        views.setOnClickPendingIntent(
          R.id.fast_link,
          MealLive.open(ctx, "mealnote://fasting", 32),
        )
      }

      // Tapping anywhere else on the card opens the same fasting deep link.
      views.setOnClickPendingIntent(R.id.fast_root, MealLive.open(ctx, "mealnote://fasting", 33))
      return views
    }
  }
}
