package expo.modules.mealphotos

// SKELETON (issue 4 fills it)
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.InputStream

object MealMedia {
  class Asset(val id: Long, val taken: Long, val modified: Long, val screenshot: Boolean)

  fun file(ctx: Context, name: String): File = TODO()
  fun idOf(s: String?): Long? = TODO()
  fun uri(id: Long): Uri = TODO()
  fun open(ctx: Context, uri: Uri): InputStream? = TODO()
  fun safe(name: String): Boolean = TODO()
  fun query(ctx: Context, fromMs: Long, toMs: Long, newestFirst: Boolean = false): List<Asset> = TODO()
  fun decode(ctx: Context, uri: Uri, maxPx: Int): Bitmap? = TODO()
  fun exif(ctx: Context, uri: Uri): ExifInterface? = TODO()
  fun location(exif: ExifInterface?): Map<String, Double>? = TODO()
  fun shotDate(exif: ExifInterface?): Long? = TODO()
  fun jpeg(bitmap: Bitmap, file: File, quality: Int): Boolean = TODO()
  fun cleanOld(dir: File) { TODO() }
}
