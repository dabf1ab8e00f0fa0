package expo.modules.mealphotos

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/** 사진첩을 훑는 동안 상태바에 진행 알림을 띄워 두는 포그라운드 서비스.
 *  끝나는 자리에서 stop()으로 내린다. */
class MealScanService : Service() {
  companion object {
    /**
     * The foreground start and progress updates share this id, so each update replaces the same
     * notification.
     */
    private const val ID = 7103
    @Volatile var running = false
    @Volatile var title = "음식 사진 찾는 중"

    /**
     * A total of 0 gives an indeterminate bar with no text, and the max is at least 1.
     */
    fun notification(ctx: Context, done: Int, total: Int): Notification =
      NotificationCompat.Builder(ctx, "mealnote-live").setSmallIcon(android.R.drawable.ic_menu_search)
        .setContentTitle(title)
        .setContentText(if (total > 0) "${total}장 중 ${done}장" else null)
        .setProgress(maxOf(1, total), done, total == 0)
        .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
        .setContentIntent(MealLive.open(ctx, "mealnote://", 41)).build()

    fun start(ctx: Context, t: String): Boolean = try {
      // 채널은 알림을 올리기 전에 있어야 한다.
      MealLive.channel(ctx)
      title = t
      val intent = Intent(ctx, MealScanService::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
      else ctx.startService(intent)
      // Set only after the start call returns; any exception gives false and leaves running
      // unchanged.
      running = true
      true
    } catch (e: Exception) { false }

    fun progress(ctx: Context, done: Int, total: Int) {
      // Once stop has run, late progress calls post nothing.
      if (!running) return
      try { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .notify(ID, notification(ctx, done, total)) } catch (e: SecurityException) {}
    }

    fun stop(ctx: Context) {
      // Cleared first so that onStartCommand, on receiving the stop intent, also sees no scan
      // running.
      running = false
      // "stop" 명령을 보내 서비스가 스스로 알림을 내리고 멈추게 한다.
      // 명령을 보낼 수 없으면 바로 stopService로 멈춘다.
      try {
        ctx.startService(Intent(ctx, MealScanService::class.java)
          .putExtra("stop", true))
      } catch (e: Exception) {
        ctx.stopService(Intent(ctx, MealScanService::class.java))
      }
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // startForegroundService 뒤에는 곧바로 포그라운드로 올려야 한다.
    ServiceCompat.startForeground(this, ID, notification(this, 0, 0),
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)
    // 스캔 중이 아니거나 멈춤 요청이면 알림을 내리고 멈춘다.
    if (!running || intent?.getBooleanExtra("stop", false) == true) {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
      stopSelf()
    }
    // The system does not recreate the service after killing it.
    return START_NOT_STICKY
  }

  // 허용된 시간이 다 되면 스캔을 멈춘 것으로 두고 서비스를 내린다.
  override fun onTimeout(startId: Int, fgsType: Int) { running = false; stopSelf() }

  /**
   * Binding is not supported; the service is driven only by start intents.
   */
  override fun onBind(intent: Intent?): IBinder? = null
}
