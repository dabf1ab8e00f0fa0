package expo.modules.mealphotos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

// 공유 시트 타깃 Activity — 받은 사진들을 inbox로 스테이징하고 앱을 연다.
class MealShareActivity : Activity() {
  override fun onCreate(saved: Bundle?) {
    super.onCreate(saved)
    // If the folder already exists, mkdirs changes nothing and its result is ignored.
    val inbox = File(filesDir, "shared-inbox").apply { mkdirs() }
    var count = 0
    try {
      val uris = streams(intent)
      if (uris.isEmpty()) {
        // 텍스트 공유 → URL만 인박스에 적어둔다
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
        // Only the first match is kept, and \S+ runs up to the next whitespace, so trailing
        // punctuation stays part of the URL.
        Regex("https?://\\S+").find(text)?.value?.let { url ->
          val id = UUID.randomUUID().toString().uppercase()
          File(inbox, "$id.json").writeText(
            JSONObject()
              .put("url", url)
              .put("sharedAt", System.currentTimeMillis().toDouble())
              .toString()
          )
          count++
        }
      }
      for (uri in uris) {
        // A fresh UUID per item gives the .img and .json the same base name.
        val id = UUID.randomUUID().toString().uppercase()
        val img = File(inbox, "$id.img")
        try {
          contentResolver.openInputStream(uri)?.use { inp ->
            img.outputStream().use { out -> inp.copyTo(out) }
          } ?: continue
          val meta = JSONObject()
            .put("file", img.name)
            .put("sharedAt", System.currentTimeMillis().toDouble())
          // EXIF — 촬영 시각 + 위치
          val exif = try { ExifInterface(img) } catch (_: Exception) { null }
          val dt = exif?.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            ?: exif?.getAttribute(ExifInterface.TAG_DATETIME)
          if (dt != null) {
            val off = exif?.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL)
            try {
              val parsed = if (off != null)
                // The offset text, such as +09:00, is appended so the XXX pattern can read it.
                // Without an offset, the time is parsed in the device's default time zone.
                SimpleDateFormat("yyyy:MM:dd HH:mm:ssXXX", Locale.US).parse(dt + off)
              else
                SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(dt)
              // A date that fails to parse leaves takenAt out and keeps the rest of the sidecar.
              if (parsed != null) meta.put("takenAt", parsed.time.toDouble())
            } catch (_: Exception) {}
          }
          // latLong returns latitude first and longitude second.
          exif?.latLong?.let { meta.put("lat", it[0]); meta.put("lng", it[1]) }
          File(inbox, "$id.json").writeText(meta.toString())
          count++
        } catch (_: Exception) {
          // The .json is written last, so a failure at any step leaves no sidecar and removes the
          // partly copied image.
          img.delete()
        }
      }
    } catch (_: Exception) {
      // 조용히 무시 — 실패해도 공유 시트에 에러 UI를 띄우지 않는다
    }

    // The app is opened only when something was staged. setPackage keeps the link inside this app.
    if (count > 0) {
      try {
        startActivity(
          Intent(Intent.ACTION_VIEW, Uri.parse("mealnote://shared"))
            .setPackage(packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      } catch (_: Exception) {}
    }
    finish()
  }

  /**
   * ACTION_SEND_MULTIPLE reads a list of URIs, and every other action reads at most one. API 33
   * and above use the typed overloads.
   */
  private fun streams(intent: Intent): List<Uri> {
    return when (intent.action) {
      Intent.ACTION_SEND_MULTIPLE ->
        (if (Build.VERSION.SDK_INT >= 33)
          intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else
          @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        ) ?: emptyList()
      else ->
        listOfNotNull(
          if (Build.VERSION.SDK_INT >= 33)
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
          else
            @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        )
    }
  }
}
