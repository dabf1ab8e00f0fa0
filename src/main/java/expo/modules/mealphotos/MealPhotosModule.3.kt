package expo.modules.mealphotos

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import expo.modules.kotlin.modules.Module
import java.io.File
import java.io.OutputStream

class MealPhotosModule : Module() {

  // Copies meal photos into a device album and reports how many were added and saved.
  fun saveAlbum(name: String, ids: List<String>, files: List<String>): Map<String, Any> {
    val resolver = ctx.contentResolver
    val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    // The same string is stored on insert and matched exactly by the query, so both keep the
    // trailing slash.
    val relPath = "${Environment.DIRECTORY_PICTURES}/$name/"

    // Display names already in the album folder (legacy: file names in the album directory).
    fun existingNames(): Set<String> {
      return if (Build.VERSION.SDK_INT >= 29) {
        val cursor = resolver.query(
          collection,
          arrayOf(MediaStore.Images.Media.DISPLAY_NAME),
          "${MediaStore.Images.Media.RELATIVE_PATH} = ?",
          arrayOf(relPath),
          null,
        )
        cursor?.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }
          ?: emptySet()
      } else {
        @Suppress("DEPRECATION")
        val dir = File(
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
          name,
        )
        dir.list()?.toSet() ?: emptySet()
      }
    }

    val existing = existingNames()
    val saved = mutableMapOf<String, String>()
    var added = 0

    // Inserts one JPEG into the album; on failure the half-written entry is removed.
    // Returns the new entry's last path segment, or null.
    fun insertEntry(display: String, write: (OutputStream) -> Unit): String? {
      val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, display)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        if (Build.VERSION.SDK_INT >= 29) {
          put(MediaStore.Images.Media.RELATIVE_PATH, relPath)
          // The entry stays pending, and so hidden from other apps, until its bytes are written;
          // it is cleared again after the copy.
          put(MediaStore.Images.Media.IS_PENDING, 1)
        } else {
          @Suppress("DEPRECATION")
          val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            name,
          )
          // The folder must exist before a file path inside it is registered.
          dir.mkdirs()
          put(MediaStore.Images.Media.DATA, File(dir, display).path)
        }
      }
      val uri = resolver.insert(collection, values) ?: return null
      try {
        val out = resolver.openOutputStream(uri) ?: throw IllegalStateException()
        out.use { write(it) }
      } catch (e: Exception) {
        // Removes the empty entry so no blank image is left in the album; added is not incremented
        // for it.
        resolver.delete(uri, null, null)
        return null
      }
      if (Build.VERSION.SDK_INT >= 29) {
        resolver.update(
          uri,
          ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
          null,
          null,
        )
      }
      added++
      return uri.lastPathSegment
    }

    // Duplicate ids are copied only once.
    for (raw in ids.toSet()) {
      val mediaId = MealMedia.idOf(raw) ?: continue
      val display = "mealnote_$mediaId.jpg"
      if (display in existing) continue // already in this album
      val input = MealMedia.open(ctx, MealMedia.uri(mediaId)) ?: continue
      input.use { stream ->
        insertEntry(display) { out -> stream.copyTo(out) }
      }
    }
    for (file in files) {
      val fileRef = File(ctx.filesDir, file)
      if (!MealMedia.safe(file) || !fileRef.isFile) continue
      // Characters outside letters, digits, "_", "." and "-" become "_", so "a b/c.jpg" becomes
      // "mealnote_a_b_c.jpg".
      val display = "mealnote_" + file.replace(Regex("[^a-zA-Z0-9_.-]"), "_")
      if (display in existing) continue // already in this album
      val entryId = insertEntry(display) { out ->
        fileRef.inputStream().use { inp -> inp.copyTo(out) }
      } ?: continue
      saved[file] = entryId
    }
    // Queried again after the inserts, so total includes the entries just added.
    return mapOf(
      "added" to added,
      "total" to existingNames().size,
      "saved" to saved,
    )
  }
}
