/*
 * Draws every instance of the meal-timing widget from MealLive.activeMeal. When a meal is active,
 * the widget shows a running chronometer and a button that sends FINISH_MEAL with the meal's id.
 * Otherwise it shows a title and a START_MEAL button. Both system callbacks go through update,
 * which rebuilds all widget ids, and since update needs only a Context, any caller can refresh the
 * widgets.
 */
package expo.modules.mealphotos

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

// 식사 타이밍 홈 스크린 위젯
// 식사 중 = "맛있게 먹는 중" + 경과 타이머 + 누르면 식사 끝 / 아니면 "지금 먹어요?" + 누르면 식사 시작
class MealTimingWidget : AppWidgetProvider() {
  /**
   * The given ids are ignored, and every instance is rebuilt.
   */
  override fun onUpdate(ctx: Context, am: AppWidgetManager, ids: IntArray) = update(ctx)
  /**
   * A resize can change the wide flag, so the views are redrawn.
   */
  override fun onAppWidgetOptionsChanged(ctx: Context, am: AppWidgetManager, id: Int, o: Bundle) =
    update(ctx)

  companion object {
    fun update(ctx: Context) {
      val am = AppWidgetManager.getInstance(ctx)
      for (id in am.getAppWidgetIds(ComponentName(ctx, MealTimingWidget::class.java))) {
        am.updateAppWidget(id, views(ctx, MealLive.wide(am, id)))
      }
    }

    private fun views(ctx: Context, wide: Boolean): RemoteViews {
      // Each call builds new RemoteViews, so both branches set the visibility of the title and the
      // timer explicitly.
      val v = RemoteViews(ctx.packageName, R.layout.meal_timing)
      val meal = MealLive.activeMeal(ctx)

      // 사진 영역은 넓은 위젯에서만 보인다
      v.setViewVisibility(R.id.meal_image, if (wide) View.VISIBLE else View.GONE)

      v.setTextViewText(
        R.id.meal_caption,
        if (meal == null) "지금 먹어요?" else "맛있게 먹는 중"
      )

      if (meal != null) {
        // 식사 중: 본문 = 시스템 타이머(초 단위 자동 증가), 버튼 = 식사종료
        v.setViewVisibility(R.id.meal_title, View.GONE)
        v.setViewVisibility(R.id.meal_timer, View.VISIBLE)
        // The chronometer counts up from its base by itself, so elapsed time advances without
        // further widget updates.
        v.setChronometer(
          R.id.meal_timer,
          MealLive.base(meal.optDouble("startedAt")), null, true
        )
        v.setTextViewText(R.id.meal_button, "✓  식사 끝")
        // Request codes 21, 22 and 23 differ so these PendingIntents don't overwrite one another.
        // optString yields an empty string when the meal has no id.
        val pi = MealLive.action(ctx, "expo.modules.mealphotos.FINISH_MEAL", meal.optString("id"), 21)
        v.setOnClickPendingIntent(R.id.meal_button, pi)
      } else {
        // 식사 전: 본문 = 한입이와 한 끼, 버튼 = 식사 시작
        v.setViewVisibility(R.id.meal_timer, View.GONE)
        v.setViewVisibility(R.id.meal_title, View.VISIBLE)
        v.setTextViewText(R.id.meal_title, "한입이와 한 끼")
        v.setTextViewText(R.id.meal_button, "식사 시작")
        val pi = MealLive.action(ctx, "expo.modules.mealphotos.START_MEAL", null, 22)
        v.setOnClickPendingIntent(R.id.meal_button, pi)
      }

      // 배경 = 촬영 화면으로
      v.setOnClickPendingIntent(
        R.id.meal_root, MealLive.open(ctx, "mealnote://capture", 23)
      )
      return v
    }
  }
}
