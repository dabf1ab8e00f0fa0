package expo.modules.mealphotos

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.InputStream

/** The photo library (MediaStore) and the image files the module reads and writes. */
object MealMedia {
  class Asset(val id: Long, val taken: Long, val modified: Long, val screenshot: Boolean)

  // A file under filesDir, with its parent folders made.
  fun file(ctx: Context, name: String): File = File(ctx.filesDir, name).also { it.parentFile?.mkdirs() }

  // "123" or "content://media/external/images/media/123" -> 123.
  fun idOf(s: String?): Long? =
    s?.toLongOrNull() ?: s?.takeIf { it.startsWith("content://") }?.substringAfterLast('/')?.toLongOrNull()

  fun uri(id: Long): Uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)

  fun open(ctx: Context, uri: Uri): InputStream? = try { ctx.contentResolver.openInputStream(uri) } catch (_: Exception) { null }

  // A relative name under filesDir: not empty, not absolute, no ".." segment.
  fun safe(name: String): Boolean = name.isNotEmpty() && !name.startsWith("/") && name.split('/').none { it == ".." }

  /**
   * The library's images taken in [fromMs, toMs) (date taken, else date added), pending ones left out,
   * oldest first unless newestFirst.
   */
  fun query(ctx: Context, fromMs: Long, toMs: Long, newestFirst: Boolean = false): List<Asset> {
    val q = Build.VERSION.SDK_INT >= 29
    val taken = "COALESCE(${MediaStore.Images.Media.DATE_TAKEN}, ${MediaStore.Images.Media.DATE_ADDED} * 1000)"
    @Suppress("DEPRECATION")
    val cols = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED,
      MediaStore.Images.Media.DATE_MODIFIED, if (q) MediaStore.Images.Media.RELATIVE_PATH else MediaStore.Images.Media.DATA)
    // Bound values are text: CAST makes them compare as numbers with the expression.
    val sel = "$taken >= CAST(? AS INTEGER) AND $taken < CAST(? AS INTEGER)" +
      if (q) " AND ${MediaStore.Images.Media.IS_PENDING} = 0" else ""
    val assets = ctx.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, sel, arrayOf("$fromMs", "$toMs"),
      "$taken ${if (newestFirst) "DESC" else "ASC"}")?.use { c ->
      generateSequence { if (c.moveToNext()) c else null }.map {
        val ms = if (it.isNull(1)) it.getLong(2) * 1000 else it.getLong(1)
        Asset(it.getLong(0), ms, it.getLong(3) * 1000, it.getString(4)?.contains("screenshots", true) == true)
      }.toList()
    }
    return assets ?: emptyList()
  }

  /** The image at most maxPx on its longer side, turned upright by its EXIF orientation; null on failure. */
  fun decode(ctx: Context, uri: Uri, maxPx: Int): Bitmap? = try {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    open(ctx, uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
    val full = open(ctx, uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    full?.let { b ->
      val exif = open(ctx, uri)?.use { ExifInterface(it) }
      val scale = minOf(1f, maxPx.toFloat() / maxOf(b.width, b.height))
      val m = Matrix().apply {
        postScale(scale, scale)
        postRotate((exif?.rotationDegrees ?: 0).toFloat())
        if (exif?.isFlipped == true) postScale(-1f, 1f)
      }
      if (m.isIdentity) b else Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
    }
  } catch (_: Exception) { null }

  // With ACCESS_MEDIA_LOCATION the original is asked for, so its GPS tags are not redacted.
  fun exif(ctx: Context, uri: Uri): ExifInterface? = try {
    val original = Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(ctx,
      Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED
    open(ctx, if (original) MediaStore.setRequireOriginal(uri) else uri)?.use { ExifInterface(it) }
  } catch (_: Exception) { null }

  fun location(exif: ExifInterface?): Map<String, Double>? =
    exif?.latLong?.let { mapOf("latitude" to it[0], "longitude" to it[1]) }

  // DateTimeOriginal with its OffsetTimeOriginal, in ms.
  fun shotDate(exif: ExifInterface?): Long? = exif?.dateTimeOriginal

  fun jpeg(bitmap: Bitmap, file: File, quality: Int): Boolean = try {
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
  } catch (_: Exception) { false }

  // Cache files older than a day are deleted.
  fun cleanOld(dir: File) {
    val old = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
    dir.listFiles()?.filter { it.isFile && it.lastModified() < old }?.forEach { it.delete() }
  }
}
