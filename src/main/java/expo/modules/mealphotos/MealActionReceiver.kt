/*
 * Dispatches incoming broadcasts by their action to MealLive's timer calls; a broadcast whose
 * action matches none of the three cases does nothing.
 */
package expo.modules.mealphotos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// 알림·위젯 버튼(MealLive.action)이 보내는 방송을 받아 타이머를 움직인다.
class MealActionReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    // A missing id extra becomes an empty string, which is handed to the finish calls.
    val id = intent.getStringExtra("id") ?: ""
    when (intent.action) {
      "expo.modules.mealphotos.FINISH_FAST" -> MealLive.finishFast(ctx, id)
      "expo.modules.mealphotos.FINISH_MEAL" -> MealLive.finishMeal(ctx, id)
      "expo.modules.mealphotos.START_MEAL" -> MealLive.startMeal(ctx)
    }
  }
}
