// Replacement for the device's MediaStore provider (the "media" authority), which Robolectric lacks:
// an images table in SQLite, with a real file for each row under external storage (relative_path +
// _display_name), queried, inserted, updated, deleted and opened as apps do. Write and trash requests
// are answered with a PendingIntent for the confirmation dialog, which is the system's.
package mediastore

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileNotFoundException

class MediaProvider : ContentProvider() {
  private val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
    execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
      "relative_path TEXT, datetaken INTEGER, date_added INTEGER, date_modified INTEGER, is_pending INTEGER DEFAULT 0)")
  }

  override fun onCreate() = true

  /** Adds one row per image file in photos: top-level files under DCIM/Camera/, others under their folder. */
  fun seed(photos: File?) {
    photos?.walk()?.filter { it.isFile }?.sorted()?.forEach { f ->
      val mime = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(f.path, it) }.outMimeType ?: return@forEach
      val dir = f.parentFile!!.relativeTo(photos).path
      val row = ContentValues().apply {
        put("_display_name", f.name)
        put("mime_type", mime)
        put("relative_path", if (dir.isEmpty()) "DCIM/Camera/" else "$dir/")
        put("datetaken", runCatching { ExifInterface(f).dateTimeOriginal }.getOrNull() ?: f.lastModified())
        put("date_added", f.lastModified() / 1000)
        put("date_modified", f.lastModified() / 1000)
      }
      f.copyTo(fileOf(db.insert("images", null, row)), overwrite = true)
    }
  }

  private fun fileOf(id: Long): File {
    val c = db.rawQuery("SELECT relative_path, _display_name FROM images WHERE _id = ?", arrayOf("$id"))
    val path = c.use { if (it.moveToFirst()) it.getString(0) + it.getString(1) else throw FileNotFoundException("$id") }
    @Suppress("DEPRECATION")
    return File(Environment.getExternalStorageDirectory(), path).also { it.parentFile?.mkdirs() }
  }

  // A uri ending in an id selects that row only: the selection and its arguments, with the id's.
  private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
    val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
    return "_id = ?" + (selection?.let { " AND ($it)" } ?: "") to arrayOf("$id") + (args ?: arrayOf())
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
    val (s, a) = where(uri, selection, args)
    return db.query("images", projection, s, a, null, null, sort)
  }

  override fun getType(uri: Uri): String? {
    val (s, a) = where(uri, null, null)
    return DatabaseUtils.stringForQuery(db, "SELECT mime_type FROM images WHERE $s", a)
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val now = System.currentTimeMillis() / 1000
    val row = ContentValues(values).apply { put("date_added", now); put("date_modified", now) }
    val id = db.insert("images", null, row)
    fileOf(id).createNewFile()
    return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
    val (s, a) = where(uri, selection, args)
    return db.update("images", values, s, a)
  }

  override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
    val (s, a) = where(uri, selection, args)
    db.query("images", arrayOf("_id"), s, a, null, null, null).use { c ->
      while (c.moveToNext()) fileOf(c.getLong(0)).delete()
    }
    return db.delete("images", s, a)
  }

  // The requireOriginal parameter is not a path segment, so the original is what every open gives.
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(fileOf(uri.lastPathSegment!!.toLong()), ParcelFileDescriptor.parseMode(mode))

  // MediaStore.createWriteRequest / createTrashRequest: the uris come as clip_data, the dialog's
  // PendingIntent goes back as result.
  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
    if (method != "create_write_request" && method != "create_trash_request") return super.call(method, arg, extras)
    @Suppress("DEPRECATION")
    val intent = Intent("mediastore.action.$method").apply { clipData = extras?.getParcelable<ClipData>("clip_data") }
    return Bundle().apply {
      putParcelable("result", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
    }
  }
}
